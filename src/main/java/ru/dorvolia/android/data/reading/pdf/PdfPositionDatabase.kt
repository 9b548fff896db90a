/*
 * Builds the Room database file "pdf_positions.db" at schema version 7, holding PDF reading
 * positions, bookmarks and saved sync records. open() creates it from the application context and
 * registers one migration per version step, from 1→2 up to 6→7. Room runs these steps in order,
 * starting from whatever version is stored on the device. Steps that add plain columns use ALTER
 * TABLE ADD COLUMN. Steps that change a column's meaning or a primary key rebuild the table: they
 * create a new table, copy the rows into it, drop the old one and rename the new one.
 */
package ru.dorvolia.android.data.reading.pdf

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
 * The version must equal the end of the last migration. If it is raised without adding a matching
 * Migration(7, 8), Room throws when an existing install opens the database, because no destructive
 * fallback is configured.
 */
@Database(
	entities = [PdfRecord::class, PdfBookmark::class, SavedSyncRecord::class],
	version = 7,
	exportSchema = false,
)
abstract class PdfPositionDatabase : RoomDatabase() {

	abstract fun records(): PdfPositionDao

	abstract fun savedSync(): SavedSyncDao

	companion object {

		/**
		 * applicationContext keeps the database from holding on to an Activity. Each call builds a
		 * new database object, so callers should share one instance.
		 */
		fun open(context: Context): PdfPositionDatabase = Room.databaseBuilder(
			context.applicationContext,
			PdfPositionDatabase::class.java,
			"pdf_positions.db",
		).addMigrations(
			// Older schemas may store the fit mode as the boolean option_fitWidth instead of option_fit.
			object : Migration(1, 2) {
				override fun migrate(db: SupportSQLiteDatabase) {
					// Collects the current column names of pdf_positions, so the copy below works
					// whether the old table has option_fit or option_fitWidth.
					val cols = db.query("PRAGMA table_info(pdf_positions)").use { c ->
						val i = c.getColumnIndexOrThrow("name")
						buildSet { while (c.moveToNext()) add(c.getString(i)) }
					}
					db.execSQL(
						"CREATE TABLE pdf_positions_v2 (" +
							"bookId INTEGER NOT NULL PRIMARY KEY, " +
							"position_page INTEGER NOT NULL, position_zoom REAL NOT NULL, " +
							"position_x REAL NOT NULL, position_y REAL NOT NULL, position_savedAt INTEGER NOT NULL, " +
							"option_fit TEXT NOT NULL, option_vertical INTEGER NOT NULL, option_autoCrop INTEGER NOT NULL, " +
							"option_horizontalCrop REAL NOT NULL, option_verticalCrop REAL NOT NULL, option_stretch REAL NOT NULL, " +
							"option_theme TEXT NOT NULL, option_invertPage INTEGER NOT NULL)"
					)
					// Maps the old boolean to text. For example, option_fitWidth=1 becomes
					// 'width', while 0 or NULL fails the "=1" test and becomes 'page'.
					val fit = if ("option_fit" in cols) "option_fit" else "CASE WHEN option_fitWidth=1 THEN 'width' ELSE 'page' END"
					// The INSERT has no column list, so the SELECT order must match the order of
					// columns in the CREATE TABLE for pdf_positions_v2.
					db.execSQL(
						"INSERT INTO pdf_positions_v2 SELECT bookId,position_page,position_zoom,position_x,position_y," +
							"position_savedAt,$fit,option_vertical,option_autoCrop,option_horizontalCrop,option_verticalCrop," +
							"option_stretch,option_theme,option_invertPage FROM pdf_positions"
					)
					// The old table must be dropped before the rename, because the name
					// pdf_positions is still taken until then.
					db.execSQL("DROP TABLE pdf_positions")
					db.execSQL("ALTER TABLE pdf_positions_v2 RENAME TO pdf_positions")
				}
			},
			object : Migration(2, 3) {
				override fun migrate(db: SupportSQLiteDatabase) {
					// Rows that already exist get totalPages 0 from the DEFAULT clause.
					db.execSQL("ALTER TABLE pdf_positions ADD COLUMN totalPages INTEGER NOT NULL DEFAULT 0")
				}
			},
			object : Migration(3, 4) {
				override fun migrate(db: SupportSQLiteDatabase) {
					db.execSQL(
						"CREATE TABLE IF NOT EXISTS pdf_bookmarks (" +
							"bookId INTEGER NOT NULL, page INTEGER NOT NULL, " +
							"zoom REAL NOT NULL, x REAL NOT NULL, y REAL NOT NULL, " +
							"createdAt INTEGER NOT NULL, PRIMARY KEY(bookId,page))"
					)
				}
			},
			object : Migration(4, 5) {
				override fun migrate(db: SupportSQLiteDatabase) {
					db.execSQL("ALTER TABLE pdf_bookmarks ADD COLUMN note TEXT NOT NULL DEFAULT ''")
					db.execSQL("ALTER TABLE pdf_bookmarks ADD COLUMN bookTitle TEXT NOT NULL DEFAULT ''")
					db.execSQL("ALTER TABLE pdf_bookmarks ADD COLUMN workId INTEGER NOT NULL DEFAULT 0")
					db.execSQL("ALTER TABLE pdf_bookmarks ADD COLUMN coverUrl TEXT DEFAULT NULL")
					db.execSQL("ALTER TABLE pdf_bookmarks ADD COLUMN modifiedAt INTEGER NOT NULL DEFAULT 0")
					// Gives existing bookmarks their creation time instead of the column default
					// 0.
					db.execSQL("UPDATE pdf_bookmarks SET modifiedAt=createdAt")
				}
			},
			// Existing rows are assigned to the guest owner.
			object : Migration(5, 6) {
				override fun migrate(db: SupportSQLiteDatabase) {
					db.execSQL("ALTER TABLE pdf_positions ADD COLUMN owner TEXT NOT NULL DEFAULT 'guest'")
				}
			},
			object : Migration(6, 7) {
				override fun migrate(db: SupportSQLiteDatabase) {
					// SQLite cannot change a primary key in place. The table is rebuilt with the
					// key (owner, bookId), so each owner keeps a separate position for the same
					// book.
					db.execSQL(
						"CREATE TABLE IF NOT EXISTS `pdf_positions_new` (" +
							"`bookId` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL DEFAULT 0, " +
							"`owner` TEXT NOT NULL DEFAULT 'guest', " +
							"`position_page` INTEGER NOT NULL, `position_zoom` REAL NOT NULL, " +
							"`position_x` REAL NOT NULL, `position_y` REAL NOT NULL, " +
							"`position_savedAt` INTEGER NOT NULL, `option_fit` TEXT NOT NULL, " +
							"`option_vertical` INTEGER NOT NULL, `option_autoCrop` INTEGER NOT NULL, " +
							"`option_horizontalCrop` REAL NOT NULL, `option_verticalCrop` REAL NOT NULL, " +
							"`option_stretch` REAL NOT NULL, `option_theme` TEXT NOT NULL, " +
							"`option_invertPage` INTEGER NOT NULL, " +
							"PRIMARY KEY(`owner`,`bookId`))",
					)
					// The owner value is copied from the column added in the 5→6 step.
					db.execSQL(
						"INSERT INTO pdf_positions_new (`bookId`,`totalPages`,`owner`,`position_page`," +
							"`position_zoom`,`position_x`,`position_y`,`position_savedAt`,`option_fit`," +
							"`option_vertical`,`option_autoCrop`,`option_horizontalCrop`,`option_verticalCrop`," +
							"`option_stretch`,`option_theme`,`option_invertPage`) " +
							"SELECT `bookId`,`totalPages`,`owner`,`position_page`,`position_zoom`,`position_x`," +
							"`position_y`,`position_savedAt`,`option_fit`,`option_vertical`,`option_autoCrop`," +
							"`option_horizontalCrop`,`option_verticalCrop`,`option_stretch`,`option_theme`," +
							"`option_invertPage` FROM pdf_positions",
					)
					db.execSQL("DROP TABLE pdf_positions")
					db.execSQL("ALTER TABLE pdf_positions_new RENAME TO pdf_positions")

					db.execSQL(
						"CREATE TABLE IF NOT EXISTS `pdf_bookmarks_new` (" +
							"`bookId` INTEGER NOT NULL, `page` INTEGER NOT NULL, `zoom` REAL NOT NULL, " +
							"`x` REAL NOT NULL, `y` REAL NOT NULL, `createdAt` INTEGER NOT NULL, " +
							"`note` TEXT NOT NULL DEFAULT '', `bookTitle` TEXT NOT NULL DEFAULT '', " +
							"`workId` INTEGER NOT NULL DEFAULT 0, `coverUrl` TEXT DEFAULT NULL, " +
							"`modifiedAt` INTEGER NOT NULL DEFAULT 0, " +
							"`owner` TEXT NOT NULL DEFAULT 'guest', " +
							"PRIMARY KEY(`owner`,`bookId`,`page`))",
					)
					// pdf_bookmarks has no owner column before this step, so the literal 'guest'
					// fills it. The new key (owner, bookId, page) accepts these rows as long as
					// the old (bookId, page) pairs were unique.
					db.execSQL(
						"INSERT INTO pdf_bookmarks_new (`bookId`,`page`,`zoom`,`x`,`y`,`createdAt`," +
							"`note`,`bookTitle`,`workId`,`coverUrl`,`modifiedAt`,owner) " +
							"SELECT `bookId`,`page`,`zoom`,`x`,`y`,`createdAt`,`note`,`bookTitle`," +
							"`workId`,`coverUrl`,`modifiedAt`,'guest' FROM pdf_bookmarks",
					)
					db.execSQL("DROP TABLE pdf_bookmarks")
					db.execSQL("ALTER TABLE pdf_bookmarks_new RENAME TO pdf_bookmarks")
					// Runs last in this step, on the same migration database, after both tables
					// have been rebuilt.
					createSavedSync(db)
				}
			},
		).build()
	}
}
