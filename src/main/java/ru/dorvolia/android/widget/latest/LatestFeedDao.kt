/*
 * Declares the Room access interface for two per-widget tables: one state row and a set of feed
 * items addressed by ordinal or key, which can be read one at a time, counted, paged in ordinal
 * order, or cleared.
 */
package ru.dorvolia.android.widget.latest

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Suppress("ktlint:standard:no-consecutive-blank-lines")
@Dao
interface LatestFeedDao
    {
    // REPLACE lets a new state overwrite any row it conflicts with on a unique key, so this insert
    // also serves as an update.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun state(value: LatestFeedState)

    // ABORT makes a conflicting item fail with an exception instead of overwriting the stored one.
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(value: LatestFeedEntry)

    @Query("SELECT * FROM widget_feed_state WHERE widgetId=:id")
    fun state(id: Int): LatestFeedState?

    @Query("SELECT COUNT(*) FROM widget_feed_items WHERE widgetId=:id")
    fun count(id: Int): Int

    @Query("SELECT * FROM widget_feed_items WHERE widgetId=:id AND ordinal=:ordinal")
    fun row(
        id: Int,
        ordinal: Int
    ): LatestFeedEntry?

    @Query("SELECT * FROM widget_feed_items WHERE widgetId=:id AND ordinal>=:start ORDER BY ordinal LIMIT :limit")
    fun page(
        id: Int,
        start: Int,
        limit: Int
    ): List<LatestFeedEntry>

    @Query("SELECT EXISTS(SELECT 1 FROM widget_feed_items WHERE widgetId=:id AND `key`=:key)")
    fun contains(
        id: Int,
        key: String
    ): Boolean

    @Query("DELETE FROM widget_feed_items WHERE widgetId=:id")
    fun clearItems(id: Int)

    @Query("DELETE FROM widget_feed_state WHERE widgetId=:id")
    fun clearState(id: Int)
    }
