/*
 * Implements the Room database that keeps PDF reading positions, PDF bookmarks and saved sync
 * records in three SQLite tables. When Room opens the file it uses the delegate from
 * createOpenDelegate to do several things: build the tables on a fresh file, drop them for
 * destructive migration, check after opening or migrating that each table has the expected
 * columns, and start invalidation tracking. The two DAO accessors hand out lazily built DAO
 * objects that share this database instance. Clearing, invalidation tracking and the converter map
 * each name the same three tables or both DAOs, so a table or DAO added in one place must be added
 * in the others.
 */
package ru.dorvolia.android.data.reading.pdf

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncDao_PdfPositionDatabase_Impl

@Suppress("ClassName")
public class `PdfPositionDatabase_Impl` : PdfPositionDatabase() {
  /**
   * Built on the first call to records() and reused afterwards; lazy's default synchronized mode
   * gives concurrent first callers the same instance.
   */
  private val _pdfPositionDao: Lazy<PdfPositionDao> = lazy {
    PdfPositionDao_Impl(this)
  }

  /**
   * Built on the first call to savedSync() and reused in the same way as the positions DAO.
   */
  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
    SavedSyncDao_PdfPositionDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 7 is the schema version Room compares with the version stored in the file to decide whether
    // migrations run. The first hash must equal the value written into room_master_table in
    // createAllTables, or Room rejects the file on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "f00a26753078a73d0b9ab45e70dc1121", "32e1ce1fa2beb3078c62ace880d63837") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (owner, bookId) allows one saved position per owner and book, so a
        // plain INSERT of an existing pair fails on the key. owner falls back to 'guest' when an
        // insert leaves it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_positions` (`bookId` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL DEFAULT 0, `owner` TEXT NOT NULL DEFAULT 'guest', `position_page` INTEGER NOT NULL, `position_zoom` REAL NOT NULL, `position_x` REAL NOT NULL, `position_y` REAL NOT NULL, `position_savedAt` INTEGER NOT NULL, `option_fit` TEXT NOT NULL, `option_vertical` INTEGER NOT NULL, `option_autoCrop` INTEGER NOT NULL, `option_horizontalCrop` REAL NOT NULL, `option_verticalCrop` REAL NOT NULL, `option_stretch` REAL NOT NULL, `option_theme` TEXT NOT NULL, `option_invertPage` INTEGER NOT NULL, PRIMARY KEY(`owner`, `bookId`))")
        // The key (owner, bookId, page) allows one bookmark per page per owner. coverUrl is the
        // only nullable column, and every DEFAULT clause here must match the default text checked
        // in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_bookmarks` (`bookId` INTEGER NOT NULL, `page` INTEGER NOT NULL, `zoom` REAL NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `note` TEXT NOT NULL DEFAULT '', `bookTitle` TEXT NOT NULL DEFAULT '', `workId` INTEGER NOT NULL DEFAULT 0, `coverUrl` TEXT DEFAULT NULL, `modifiedAt` INTEGER NOT NULL DEFAULT 0, `owner` TEXT NOT NULL DEFAULT 'guest', PRIMARY KEY(`owner`, `bookId`, `page`))")
        // body is the only nullable column, and unlike the other two tables owner has no default,
        // so every insert has to supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        // Room reads the hash row from this table on later opens to confirm the file was built for
        // this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single hash row even if table creation runs again on an
        // existing file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f00a26753078a73d0b9ab45e70dc1121')")
      }

      // Drops only the three entity tables; room_master_table stays, and createAllTables
      // overwrites its row when the tables are rebuilt.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pdf_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `pdf_bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Attaches the tracker from createInvalidationTracker to this connection so it can observe
        // writes to the three tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before migrations run; the empty shadow-table map
        // below declares no FTS tables here.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order pdf_positions, pdf_bookmarks, saved_sync and returns at the
      // first mismatch. Each failure message gives both the expected and the found description. A
      // false result makes Room fail the open or migration.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPdfPositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, position in the primary key (0 for non-key
        // columns) and default as SQL text. Here owner is key part 1 and bookId part 2, matching
        // PRIMARY KEY(owner, bookId).
        _columnsPdfPositions.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as the same SQL text as DEFAULT 0 in the CREATE statement.
        _columnsPdfPositions.put("totalPages", TableInfo.Column("totalPages", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("owner", TableInfo.Column("owner", "TEXT", true, 1, "'guest'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("position_page", TableInfo.Column("position_page", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("position_zoom", TableInfo.Column("position_zoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("position_x", TableInfo.Column("position_x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("position_y", TableInfo.Column("position_y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("position_savedAt", TableInfo.Column("position_savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_fit", TableInfo.Column("option_fit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_vertical", TableInfo.Column("option_vertical", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_autoCrop", TableInfo.Column("option_autoCrop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_horizontalCrop", TableInfo.Column("option_horizontalCrop", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_verticalCrop", TableInfo.Column("option_verticalCrop", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_stretch", TableInfo.Column("option_stretch", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_theme", TableInfo.Column("option_theme", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfPositions.put("option_invertPage", TableInfo.Column("option_invertPage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPdfPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPdfPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPdfPositions: TableInfo = TableInfo("pdf_positions", _columnsPdfPositions, _foreignKeysPdfPositions, _indicesPdfPositions)
        // read asks SQLite for the table's real columns, foreign keys and indices. A missing
        // table, or a column changed by a migration, therefore yields a different TableInfo and
        // fails the comparison below.
        val _existingPdfPositions: TableInfo = read(connection, "pdf_positions")
        if (!_infoPdfPositions.equals(_existingPdfPositions)) {
          // The message names the table and its entity class, then prints the expected and found
          // TableInfo strings one after the other.
          return RoomOpenDelegate.ValidationResult(false, """
              |pdf_positions(ru.dorvolia.android.data.reading.pdf.PdfRecord).
              | Expected:
              |""".trimMargin() + _infoPdfPositions + """
              |
              | Found:
              |""".trimMargin() + _existingPdfPositions)
        }
        val _columnsPdfBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // After owner at part 1, bookId is key part 2 and page (next line) is part 3, matching
        // PRIMARY KEY(owner, bookId, page).
        _columnsPdfBookmarks.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("page", TableInfo.Column("page", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("zoom", TableInfo.Column("zoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("x", TableInfo.Column("x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("y", TableInfo.Column("y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("note", TableInfo.Column("note", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("bookTitle", TableInfo.Column("bookTitle", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("workId", TableInfo.Column("workId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // Not-null is false and the default is recorded as the text NULL, mirroring DEFAULT NULL
        // in the CREATE statement.
        _columnsPdfBookmarks.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPdfBookmarks.put("owner", TableInfo.Column("owner", "TEXT", true, 1, "'guest'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPdfBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPdfBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPdfBookmarks: TableInfo = TableInfo("pdf_bookmarks", _columnsPdfBookmarks, _foreignKeysPdfBookmarks, _indicesPdfBookmarks)
        val _existingPdfBookmarks: TableInfo = read(connection, "pdf_bookmarks")
        if (!_infoPdfBookmarks.equals(_existingPdfBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pdf_bookmarks(ru.dorvolia.android.data.reading.pdf.PdfBookmark).
              | Expected:
              |""".trimMargin() + _infoPdfBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingPdfBookmarks)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // owner is key part 1 and id part 2. No column in saved_sync records a default, matching
        // its CREATE statement.
        _columnsSavedSync.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("body", TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedSync: TableInfo = TableInfo("saved_sync", _columnsSavedSync, _foreignKeysSavedSync, _indicesSavedSync)
        val _existingSavedSync: TableInfo = read(connection, "saved_sync")
        if (!_infoSavedSync.equals(_existingSavedSync)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_sync(ru.dorvolia.android.data.sync.SavedSyncRecord).
              | Expected:
              |""".trimMargin() + _infoSavedSync + """
              |
              | Found:
              |""".trimMargin() + _existingSavedSync)
        }
        // Reached only when all three tables match their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: there are no FTS shadow tables and no views, so the tracker watches
    // only the three named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pdf_positions", "pdf_bookmarks", "saved_sync")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the three tables. false tells Room that no table has foreign keys, so
    // it needs no deferred foreign-key handling.
    super.performClear(false, "pdf_positions", "pdf_bookmarks", "saved_sync")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that every one was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PdfPositionDao::class, PdfPositionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class, SavedSyncDao_PdfPositionDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs or auto-migrations are declared, so this method and the next return
   * empty collections. Any version change must then be handled by migrations given to the builder
   * or by destructive fallback.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the single lazily created DAO for their type on every call.
   */
  public override fun records(): PdfPositionDao = _pdfPositionDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
