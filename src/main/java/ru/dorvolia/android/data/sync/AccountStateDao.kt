package ru.dorvolia.android.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AccountStateDao {
    @Query("SELECT * FROM account_state WHERE owner = :owner AND `key` = :key AND id = :id")
    fun get(owner: String, key: String, id: String): AccountRecord?

    @Query("SELECT * FROM account_state WHERE owner = :owner ORDER BY updatedAt, `key`, id")
    fun all(owner: String): List<AccountRecord>

    @Query("SELECT * FROM account_state WHERE owner = :owner AND dirty = 1 ORDER BY updatedAt, `key`, id")
    fun dirty(owner: String): List<AccountRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(record: AccountRecord)

    @Query("DELETE FROM account_state WHERE owner = :owner AND `key` = :key AND id = :id")
    fun remove(owner: String, key: String, id: String)

    /**
     * A row written again after the sent time stays dirty, so the newer value is still uploaded.
     */
    @Query("UPDATE account_state SET dirty = 0 WHERE owner = :owner AND `key` = :key AND id = :id AND updatedAt = :updatedAt")
    fun acknowledge(owner: String, key: String, id: String, updatedAt: Long)

    /**
     * Keeps the owner's 400 newest PDF positions.
     */
    @Query("DELETE FROM account_state WHERE owner = :owner AND `key` = 'dorvolia_pdf_progress' AND rowid NOT IN (SELECT rowid FROM account_state WHERE owner = :owner AND `key` = 'dorvolia_pdf_progress' ORDER BY updatedAt DESC, rowid DESC LIMIT 400)")
    fun trimPdf(owner: String)

    /**
     * Keeps the 4000 newest rows across all owners.
     */
    @Query("DELETE FROM account_state WHERE rowid NOT IN (SELECT rowid FROM account_state ORDER BY updatedAt DESC, rowid DESC LIMIT 4000)")
    fun trim()
}
