/*
 * Reads and writes the Room tables for saved positions, dirty markers, queues and a per-owner
 * prepared flag, all scoped by owner. dirty joins markers to positions to list what awaits upload,
 * clearThrough drops markers up to a time, and the trim queries cap each table's size.
 */
package ru.dorvolia.android.player

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaybackDao {
    @Query("SELECT fileId, time, duration, finished, wasStarted, updatedAt, workId, kind FROM positions WHERE owner = :owner AND fileId = :id LIMIT 1")
    fun position(owner: String, id: Long): PlaybackPositionRecord?

    @Query("SELECT fileId, time, duration, finished, wasStarted, updatedAt, workId, kind FROM positions WHERE owner = :owner")
    fun positions(owner: String): List<PlaybackPositionRecord>

    @Query("SELECT p.fileId, p.time, p.duration, p.finished, p.wasStarted, p.updatedAt, p.workId, p.kind FROM positions p JOIN dirty d ON d.owner = p.owner AND d.fileId = p.fileId WHERE p.owner = :owner")
    fun dirty(owner: String): List<PlaybackPositionRecord>

    @Query("SELECT * FROM queue WHERE owner = :owner LIMIT 1")
    fun queue(owner: String): PlaybackQueueRecord?

    @Query("SELECT * FROM queue")
    fun queues(): List<PlaybackQueueRecord>

    @Query("SELECT prepared FROM prepared WHERE owner = :owner LIMIT 1")
    fun prepared(owner: String): Boolean

    /**
     * REPLACE overwrites a row that clashes on the table's key, so saving twice keeps the latest.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun position(position: PlaybackPositionRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun dirty(dirty: PlaybackDirtyRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun queue(queue: PlaybackQueueRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun prepared(prepared: PlaybackSyncRecord)

    /**
     * IGNORE keeps an existing marker unchanged, including its updatedAt.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun dirtyIfAbsent(dirty: PlaybackDirtyRecord)

    @Query("SELECT MAX(updatedAt) FROM positions WHERE owner = :owner")
    fun clock(owner: String): Long

    @Query("DELETE FROM positions WHERE owner = :owner AND fileId = :id")
    fun removePosition(owner: String, id: Long)

    @Query("DELETE FROM queue WHERE owner = :owner")
    fun clearQueue(owner: String)

    /**
     * A marker newer than time survives, so a change made after the synced snapshot is still
     * listed by dirty.
     */
    @Query("DELETE FROM dirty WHERE owner = :owner AND fileId = :id AND updatedAt <= :time")
    fun clearThrough(owner: String, id: Long, time: Long)

    @Query("SELECT COUNT(*) FROM positions")
    fun positionCount(): Int

    /**
     * Keeps the owner's 500 most recently updated positions and deletes the rest; the fileId
     * argument is not used by the query.
     */
    @Query("DELETE FROM positions WHERE owner = :owner AND fileId NOT IN (SELECT fileId FROM positions WHERE owner = :owner ORDER BY updatedAt DESC LIMIT 500)")
    fun trimPositions(owner: String?, @Suppress("UNUSED_PARAMETER") fileId: Long)

    /**
     * Works by owner, not by row: an owner's markers survive if any of them is among the 512
     * newest rows overall.
     */
    @Query("DELETE FROM dirty WHERE owner NOT IN (SELECT owner FROM dirty ORDER BY updatedAt DESC LIMIT 512)")
    fun trimDirty()

    @Query("DELETE FROM prepared WHERE owner NOT IN (SELECT owner FROM prepared ORDER BY updatedAt DESC LIMIT 512)")
    fun trimMeta()

    @Query("DELETE FROM queue WHERE owner NOT IN (SELECT owner FROM queue ORDER BY savedAt DESC LIMIT 512)")
    fun trimQueues()
}
