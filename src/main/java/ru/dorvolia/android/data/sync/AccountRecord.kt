package ru.dorvolia.android.data.sync

import androidx.room.Entity

/**
 * One row per (owner, key, id); put replaces any existing row.
 */
@Entity(
    tableName = "account_state",
    primaryKeys = ["owner", "key", "id"],
)
data class AccountRecord(
    val owner: String,
    val key: String,
    val id: String,
    val body: String,
    val updatedAt: Long,
    val dirty: Boolean,
) {
    /**
     * Drops owner and dirty.
     */
    fun value() = AccountValue(key, id, body, updatedAt)
}
