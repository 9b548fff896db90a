/*
 * Opens the Room database that holds personal book records, per-owner reading positions and saved
 * sync rows. It also derives the negative book ids and version strings those records use. open
 * builds the database from a file in the no-backup directory and registers hand-written migrations
 * from schema 1 to 3. Those migrations must leave tables that match what PersonalBookDatabase_Impl
 * checks at version 3.
 */
@file:JvmName("PersonalBookDatabaseKt")

package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncRecord
import ru.dorvolia.android.data.sync.createSavedSync

@Database(
    entities =
        [
            PersonalBook::class,
            PersonalBookPosition::class,
            SavedSyncRecord::class,
        ],
    version = 3,
)
internal abstract class PersonalBookDatabase : RoomDatabase() {
    abstract fun records(): PersonalBookDao

    abstract fun savedSync(): SavedSyncDao

    companion object {
        /**
         * Uses the application context so the database does not keep an activity alive. Both
         * migrations must produce the same defaults and keys as the version-3 schema check, or
         * opening fails right after migrating.
         */
        fun open(context: Context): PersonalBookDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                PersonalBookDatabase::class.java,
                File(context.noBackupFilesDir, "personal_books.db").absolutePath,
            ).addMigrations(
                object : Migration(1, 2) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // Rows that existed before version 2 become fb2 books through the column
                        // default.
                        db.execSQL("ALTER TABLE books ADD COLUMN format TEXT NOT NULL DEFAULT 'fb2'")
                    }
                },
                object : Migration(2, 3) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // SQLite cannot change a table's primary key in place, so positions is
                        // rebuilt with owner and bookId as a composite key.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `positions_new` (`bookId` INTEGER NOT NULL, `contentVersion` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `totalChapters` INTEGER NOT NULL, `chapterFraction` REAL NOT NULL, `paragraphIndex` INTEGER NOT NULL, `paragraphFraction` REAL NOT NULL, `paragraphFingerprint` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `characterOffset` INTEGER NOT NULL, `owner` TEXT NOT NULL DEFAULT 'guest',PRIMARY KEY(`owner`,`bookId`))")
                        // Every migrated position is assigned the owner 'guest'.
                        db.execSQL("INSERT INTO positions_new (`bookId`,`contentVersion`,`segmentId`,`chapterIndex`,`totalChapters`,`chapterFraction`,`paragraphIndex`,`paragraphFraction`,`paragraphFingerprint`,`updatedAt`,`characterOffset`,owner) SELECT `bookId`,`contentVersion`,`segmentId`,`chapterIndex`,`totalChapters`,`chapterFraction`,`paragraphIndex`,`paragraphFraction`,`paragraphFingerprint`,`updatedAt`,`characterOffset`,'guest' FROM positions")
                        db.execSQL("DROP TABLE positions")
                        db.execSQL("ALTER TABLE positions_new RENAME TO positions")
                        // The version-3 schema check expects a saved_sync table, so this migration
                        // has to leave one behind.
                        createSavedSync(db)
                    }
                },
            )
                .build()
    }
}

/**
 * Reads the first 15 hex digits, which is 60 bits and always fits in a positive Long, then negates
 * the value, so every id is at most -1. Example: a digest starting with 000000000000010 gives 16,
 * stored as -16. Non-hex input makes toLong throw.
 */
internal fun personalBookId(digest: String): Long =
    -digest
        .take(15)
        .toLong(16)
        .coerceAtLeast(1L)

/**
 * The whole string must be the prefix followed by exactly 64 lowercase hex digits, the length of a
 * SHA-256 digest written in hex.
 */
internal fun personalBookVersion(version: String): Boolean =
    version.matches(Regex("local-fb2:[a-f0-9]{64}"))
