/*
 * Declares the Room database for reader annotations, per-book covers and saved sync records, and
 * opens it with a hand-written upgrade chain. open registers three migrations that Room runs in
 * version order, so a version-1 file passes through 1→2, 2→3 and 3→4 in a single open. The last
 * step rebuilds annotations so owner joins its key, then passes the same connection to
 * createSavedSync. Callers reach the DAOs only through the two abstract accessors, whose bodies
 * live in the Room implementation class.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncRecord
import ru.dorvolia.android.data.sync.createSavedSync

/**
 * The version here must equal the last migration target; no destructive fallback is configured, so
 * an older file without a full migration chain fails to open.
 */
@Database(
    entities = [ReaderAnnotationEntity::class, ReaderAnnotationCover::class, SavedSyncRecord::class],
    version = 4,
    exportSchema = true,
)
abstract class ReaderAnnotationDatabase : RoomDatabase() {
    abstract fun annotations(): ReaderAnnotationDao
    abstract fun savedSync(): SavedSyncDao

    companion object {
        /**
         * SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so note
         * and modified_at carry defaults that every existing row receives; the nullable columns
         * start as NULL.
         */
        val ADD_NOTES = object : Migration(1, 2) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE annotations ADD COLUMN color_key TEXT")
            db.execSQL("ALTER TABLE annotations ADD COLUMN note TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE annotations ADD COLUMN book_fraction REAL")
            db.execSQL("ALTER TABLE annotations ADD COLUMN modified_at INTEGER NOT NULL DEFAULT 0")
        }}

        /**
         * Each call builds a new instance, so one shared instance avoids several connections to
         * the same file; the application context keeps it from holding an Activity.
         */
        fun open(context: Context): ReaderAnnotationDatabase = Room.databaseBuilder(
            context.applicationContext,
            ReaderAnnotationDatabase::class.java,
            "reader_annotations_room.db",
        ).addMigrations(ADD_NOTES, object : Migration(2, 3) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE annotations ADD COLUMN page_number INTEGER")
            db.execSQL("ALTER TABLE annotations ADD COLUMN page_count INTEGER")
        }}, object : Migration(3, 4) { override fun migrate(db: SupportSQLiteDatabase) {
            // Rebuild the table so that owner joins the primary key; existing rows go to the guest owner.
            db.execSQL("""CREATE TABLE IF NOT EXISTS `annotations_new` (
                `id` TEXT NOT NULL, `identity` TEXT NOT NULL, `kind` TEXT NOT NULL,
                `book_id` INTEGER NOT NULL, `work_id` INTEGER NOT NULL, `title` TEXT NOT NULL,
                `author` TEXT, `chapter` TEXT NOT NULL, `text` TEXT NOT NULL, `created_at` INTEGER NOT NULL,
                `cover_url` TEXT, `quote_exact` TEXT, `quote_prefix` TEXT, `quote_suffix` TEXT,
                `color_key` TEXT, `note` TEXT NOT NULL DEFAULT '', `book_fraction` REAL,
                `modified_at` INTEGER NOT NULL DEFAULT 0, `page_number` INTEGER, `page_count` INTEGER,
                `position_bookId` INTEGER NOT NULL, `position_contentVersion` TEXT NOT NULL,
                `position_segmentId` TEXT NOT NULL, `position_chapterIndex` INTEGER NOT NULL,
                `position_totalChapters` INTEGER NOT NULL, `position_chapterFraction` REAL NOT NULL,
                `position_paragraphIndex` INTEGER NOT NULL, `position_paragraphFraction` REAL NOT NULL,
                `position_paragraphFingerprint` TEXT NOT NULL, `position_updatedAt` INTEGER NOT NULL,
                `position_characterOffset` INTEGER NOT NULL,
                `quote_start_segmentId` TEXT, `quote_start_paragraphIndex` INTEGER,
                `quote_start_characterOffset` INTEGER, `quote_end_segmentId` TEXT,
                `quote_end_paragraphIndex` INTEGER, `quote_end_characterOffset` INTEGER,
                `owner` TEXT NOT NULL DEFAULT 'guest', PRIMARY KEY(`owner`,`id`))""".trimIndent())
            // Copies each row with owner fixed to 'guest', so a version-3 row with id "a1" gets
            // the key ('guest', "a1"). Columns are named on both sides, so their order may differ
            // between the tables.
            db.execSQL("""INSERT INTO annotations_new (`id`,`identity`,`kind`,`book_id`,`work_id`,`title`,`author`,`chapter`,`text`,`created_at`,`cover_url`,`quote_exact`,`quote_prefix`,`quote_suffix`,`color_key`,`note`,`book_fraction`,`modified_at`,`page_number`,`page_count`,`position_bookId`,`position_contentVersion`,`position_segmentId`,`position_chapterIndex`,`position_totalChapters`,`position_chapterFraction`,`position_paragraphIndex`,`position_paragraphFraction`,`position_paragraphFingerprint`,`position_updatedAt`,`position_characterOffset`,`quote_start_segmentId`,`quote_start_paragraphIndex`,`quote_start_characterOffset`,`quote_end_segmentId`,`quote_end_paragraphIndex`,`quote_end_characterOffset`,owner)
                SELECT `id`,`identity`,`kind`,`book_id`,`work_id`,`title`,`author`,`chapter`,`text`,`created_at`,`cover_url`,`quote_exact`,`quote_prefix`,`quote_suffix`,`color_key`,`note`,`book_fraction`,`modified_at`,`page_number`,`page_count`,`position_bookId`,`position_contentVersion`,`position_segmentId`,`position_chapterIndex`,`position_totalChapters`,`position_chapterFraction`,`position_paragraphIndex`,`position_paragraphFraction`,`position_paragraphFingerprint`,`position_updatedAt`,`position_characterOffset`,`quote_start_segmentId`,`quote_start_paragraphIndex`,`quote_start_characterOffset`,`quote_end_segmentId`,`quote_end_paragraphIndex`,`quote_end_characterOffset`,'guest' FROM annotations""")
            // The drop must follow the copy, and the rename gives the rebuilt table the name the
            // entity schema expects.
            db.execSQL("DROP TABLE annotations")
            db.execSQL("ALTER TABLE annotations_new RENAME TO annotations")
            // Indexes are created after the rename so they attach to the final table. Uniqueness
            // is per owner: two owners may each hold a row with the same identity, but one owner
            // cannot hold two.
            db.execSQL("CREATE UNIQUE INDEX index_annotations_owner_identity ON annotations(owner,identity)")
            // Names, columns and directions must match what schema validation expects, or the
            // upgraded database fails on open.
            db.execSQL("CREATE INDEX index_annotations_created_at_id ON annotations(created_at DESC,id DESC)")
            db.execSQL("CREATE INDEX index_annotations_book_id_kind_created_at_id ON annotations(book_id,kind,created_at DESC,id DESC)")
            // Runs inside the same step to version 4, whose validation also checks saved_sync.
            createSavedSync(db)
        }}).build()
    }
}
