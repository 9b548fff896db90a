package ru.dorvolia.android.data.sync

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.flow.MutableSharedFlow

internal const val savedItemsKey = "dorvolia_saved_items"

/**
 * Emitters do not suspend until 64 values are waiting for a slow collector.
 */
internal val savedStateChanges = MutableSharedFlow<String>(extraBufferCapacity = 64)

/**
 * IF NOT EXISTS lets several migrations run this without failing on an existing table.
 */
internal fun createSavedSync(db: SupportSQLiteDatabase) = db.execSQL(
    "CREATE TABLE IF NOT EXISTS saved_sync (owner TEXT NOT NULL,id TEXT NOT NULL,body TEXT," +
        "updatedAt INTEGER NOT NULL,dirty INTEGER NOT NULL,PRIMARY KEY(owner,id))",
)

/**
 * Only creates the table; existing tables and rows are left untouched.
 */
internal fun savedSyncMigration(from: Int, to: Int) = object : Migration(from, to) {
    override fun migrate(db: SupportSQLiteDatabase) = createSavedSync(db)
}
