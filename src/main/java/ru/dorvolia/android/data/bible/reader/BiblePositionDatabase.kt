/*
 * Declares the Room database for reading positions and saved-sync records at schema version 2, and
 * opens it with a migration from version 1.
 */
package ru.dorvolia.android.data.bible.reader

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncRecord
import ru.dorvolia.android.data.sync.savedSyncMigration

@Database(
    entities = [BiblePositionRecord::class, SavedSyncRecord::class],
    version = 2,
    exportSchema = false,
)
abstract class BiblePositionDatabase : RoomDatabase() {
    abstract fun records(): BiblePositionDao

    abstract fun savedSync(): SavedSyncDao

    /**
     * runInTransaction commits when block returns and rolls back if it throws, so several DAO
     * calls inside block apply together or not at all.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable { block() })

    companion object {
        // The application context keeps the database from holding on to a shorter-lived Context.
        fun open(context: Context): BiblePositionDatabase =
            Room.databaseBuilder(
                context = context.applicationContext,
                klass = BiblePositionDatabase::class.java,
                name = "bible_positions_room.db",
            ).addMigrations(savedSyncMigration(1, 2)).build()
    }
}
