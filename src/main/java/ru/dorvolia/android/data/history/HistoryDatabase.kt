/*
 * Defines the Room database file history_room.db with history and saved-sync tables, exposes a DAO
 * for each and wraps Room's transaction call.
 */
package ru.dorvolia.android.data.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncRecord
import ru.dorvolia.android.data.sync.savedSyncMigration

/**
 * Version 2 added the saved_sync table; the migration from 1 only creates it.
 */
@Database(
    entities = [HistoryRecord::class, HistoryImportRecord::class, SavedSyncRecord::class],
    version = 2,
    exportSchema = false,
)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun records(): HistoryDao

    abstract fun savedSync(): SavedSyncDao

    /**
     * An exception from block rolls the transaction back and propagates.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable(block))

    companion object {
        // Each call builds a new instance over the same file, and the application context keeps no
        // Activity alive; only the 1-to-2 migration is registered.
        fun open(context: Context): HistoryDatabase =
            Room.databaseBuilder(context.applicationContext, HistoryDatabase::class.java, "history_room.db")
                .addMigrations(savedSyncMigration(1, 2))
                .build()
    }
}
