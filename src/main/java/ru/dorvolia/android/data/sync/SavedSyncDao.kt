/*
 * Room queries over the saved_sync table, keyed by owner and id. put replaces the whole row on a
 * key conflict, and acknowledge clears dirty only for rows not updated after the given time.
 */
package ru.dorvolia.android.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedSyncDao {
    /**
     * Dirty rows come first, then newer rows, and the id breaks ties.
     */
    @Query("SELECT * FROM saved_sync WHERE owner = :owner ORDER BY dirty DESC,updatedAt DESC,id ASC")
    fun all(owner: String): List<SavedSyncRecord>

    @Query("SELECT * FROM saved_sync WHERE owner = :owner AND id = :id")
    fun get(owner: String, id: String): SavedSyncRecord?

    @Query("SELECT * FROM saved_sync WHERE owner = :owner AND dirty = 1 AND id LIKE :prefix || '%'")
    fun dirty(owner: String, prefix: String): List<SavedSyncRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(record: SavedSyncRecord)

    @Query("DELETE FROM saved_sync WHERE owner = :owner AND id = :id")
    fun remove(owner: String, id: String)

    /**
     * The time guard keeps a row dirty if it changed again after the acknowledged version.
     */
    @Query("UPDATE saved_sync SET dirty = 0 WHERE owner = :owner AND id = :id AND updatedAt <= :time")
    fun acknowledge(owner: String, id: String, time: Long)
}
