/*
 * One saved_sync row keyed by owner and id; value() drops owner and dirty.
 */
package ru.dorvolia.android.data.sync

import androidx.room.Entity

@Entity(
    tableName = "saved_sync",
    primaryKeys = ["owner", "id"],
)
data class SavedSyncRecord(
    val owner: String,
    val id: String,
    val body: String?,
    val updatedAt: Long,
    val dirty: Boolean,
) {
    fun value() = SavedValue(id, body, updatedAt)
}
