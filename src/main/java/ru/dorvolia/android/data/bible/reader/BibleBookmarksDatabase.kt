/*
 * Room database that exposes the bookmark DAO and the saved-sync DAO through abstract accessors.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.RoomDatabase
import ru.dorvolia.android.data.sync.SavedSyncDao

abstract class BibleBookmarksDatabase : RoomDatabase() {
    abstract fun records(): BibleBookmarksDao
    abstract fun savedSync(): SavedSyncDao
}
