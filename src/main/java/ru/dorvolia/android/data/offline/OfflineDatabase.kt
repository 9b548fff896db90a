/*
 * Defines the version 3 Room database holding offline entries, work records and public book
 * exports. It is built from the application context, so it does not hold on to an activity. An
 * upgrade runs the 1 to 2 migration, which creates the exports table, and then the 2 to 3
 * migration, which rebuilds that table with a removeSource column.
 */
package ru.dorvolia.android.data.offline

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import java.util.concurrent.Callable

@Database(
    entities = [DownloadRow::class, OfflineWorkRecord::class, PublicBookExport::class],
    version = 3,
    exportSchema = false,
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun records(): OfflineDao

    /** Runs [block] inside a single database transaction and returns its result. */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable(block))

    companion object {
        // Each call builds a separate database instance over the same file.
        fun open(context: Context) = Room.databaseBuilder(
            context.applicationContext,
            OfflineDatabase::class.java,
            "offline_room.db",
        ).addMigrations(object : Migration(1, 2) {
            // IF NOT EXISTS lets this step succeed even when the table is already present.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS public_book_exports (`key` TEXT NOT NULL, filename TEXT NOT NULL, mime TEXT NOT NULL, uri TEXT, reported INTEGER NOT NULL, failed INTEGER NOT NULL, PRIMARY KEY(`key`))",
                )
            }
        }, object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Starts as the literal 0, so copied rows get removeSource false unless the old
                // table already has that column.
                var removeSource = "0"
                db.query("PRAGMA table_info(public_book_exports)").use { cursor ->
                    val name = cursor.getColumnIndexOrThrow("name")
                    while (cursor.moveToNext()) {
                        if (cursor.getString(name) == "removeSource") removeSource = "removeSource"
                    }
                }
                // ALTER TABLE cannot add a NOT NULL column without a default, so the table is
                // rebuilt instead.
                db.execSQL(
                    "CREATE TABLE public_book_exports_v3 (`key` TEXT NOT NULL, filename TEXT NOT NULL, mime TEXT NOT NULL, uri TEXT, reported INTEGER NOT NULL, failed INTEGER NOT NULL, removeSource INTEGER NOT NULL, PRIMARY KEY(`key`))",
                )
                // A version 2 table without the column copies key through failed, then the
                // constant 0.
                db.execSQL(
                    "INSERT INTO public_book_exports_v3 SELECT `key`,filename,mime,uri,reported,failed,$removeSource FROM public_book_exports",
                )
                db.execSQL("DROP TABLE public_book_exports")
                // The drop comes first so the rebuilt table can take the name that Room validates.
                db.execSQL("ALTER TABLE public_book_exports_v3 RENAME TO public_book_exports")
            }
        }).build()
    }
}
