/*
 * Implements LibraryDatabase for Room. It builds the five library tables when the file is created,
 * checks on every open that the columns, keys and index on disk still match what the entities
 * expect, and reports every table to the invalidation tracker. createAllTables and
 * onValidateSchema must describe the same columns, or a freshly created database would fail its
 * own check. The DAO is built on the first records() call and then reused.
 */
package ru.dorvolia.android.data.library

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint")
internal class LibraryDatabase_Impl : LibraryDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to records() still share one
   * LibraryDao_Impl.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version. The first hash is the identity written into
    // room_master_table below, and it is compared with the stored one when an existing file is
    // opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "3db25e1f49a76ecf5ab21d63f2578320", "8b8c35e7a85b883241e0a1a6eb8b42dd") {
      // Runs only when the database file is new; IF NOT EXISTS keeps a repeated call from failing
      // on tables already present.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key (owner, shelf, id) lets the same id sit on several shelves and
        // under several owners, and makes REPLACE inserts act as upserts per shelf.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_items` (`owner` TEXT NOT NULL, `shelf` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `imageUrl` TEXT, `workId` INTEGER, `kind` TEXT, `addedAt` INTEGER NOT NULL, `sourceUrl` TEXT, `syncJson` TEXT, PRIMARY KEY(`owner`, `shelf`, `id`))")
        // Covers the owner and shelf filter plus the addedAt, id ordering used by the list and
        // page queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_items_owner_shelf_addedAt_id` ON `library_items` (`owner`, `shelf`, `addedAt`, `id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_imports` (`owner` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, PRIMARY KEY(`owner`, `fingerprint`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_tombstones` (`owner` TEXT NOT NULL, `shelf` TEXT NOT NULL, `id` TEXT NOT NULL, `removedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`, `shelf`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_dirty` (`owner` TEXT NOT NULL, `shelf` TEXT NOT NULL, `id` TEXT NOT NULL, `changedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`, `shelf`, `id`))")
        // One row per owner, so meta() returns at most one record.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_sync_meta` (`owner` TEXT NOT NULL, `clock` INTEGER NOT NULL, `initialized` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the same identity hash passed to the delegate, which later opens compare against.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3db25e1f49a76ecf5ab21d63f2578320')")
      }

      // Drops the five entity tables but leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `library_items`")
        connection.execSQL("DROP TABLE IF EXISTS `library_imports`")
        connection.execSQL("DROP TABLE IF EXISTS `library_tombstones`")
        connection.execSQL("DROP TABLE IF EXISTS `library_dirty`")
        connection.execSQL("DROP TABLE IF EXISTS `library_sync_meta`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up table change tracking on each open, so observers of these tables are notified of
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step; the helper drops FTS sync triggers.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is rebuilt as an expected TableInfo, read back from the live connection and
      // compared. The first mismatch returns a failure carrying both descriptions, and later
      // tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val columnsLibraryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are the name, SQL type, not-null flag, position in the primary key (0
        // for none) and default value; positions 1 to 3 give the key order owner, shelf, id.
        columnsLibraryItems.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("shelf", TableInfo.Column("shelf", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("id", TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // workId is nullable, so artwork() matches only rows that have one.
        columnsLibraryItems.put("workId", TableInfo.Column("workId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryItems.put("syncJson", TableInfo.Column("syncJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysLibraryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesLibraryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must list the same four columns in the same order as the CREATE INDEX statement, all
        // ascending, or validation fails.
        indicesLibraryItems.add(TableInfo.Index("index_library_items_owner_shelf_addedAt_id", false, listOf("owner", "shelf", "addedAt", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoLibraryItems: TableInfo = TableInfo("library_items", columnsLibraryItems, foreignKeysLibraryItems, indicesLibraryItems)
        // read() describes the table as it actually exists in the file, so any drift from the
        // entity shows up here.
        val _existingLibraryItems: TableInfo = read(connection, "library_items")
        // Example: an older file that lacks the syncJson column reads back with ten columns, which
        // differs from the eleven expected, so the open is reported invalid.
        if (!_infoLibraryItems.equals(_existingLibraryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_items(ru.dorvolia.android.data.library.LibraryRecord).
              | Expected:
              |""".trimMargin() + _infoLibraryItems + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryItems)
        }
        // library_imports has no non-key columns; its two-part key alone records an import.
        val columnsLibraryImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsLibraryImports.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryImports.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysLibraryImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesLibraryImports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibraryImports: TableInfo = TableInfo("library_imports", columnsLibraryImports, foreignKeysLibraryImports, indicesLibraryImports)
        val _existingLibraryImports: TableInfo = read(connection, "library_imports")
        if (!_infoLibraryImports.equals(_existingLibraryImports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_imports(ru.dorvolia.android.data.library.LibraryImportRecord).
              | Expected:
              |""".trimMargin() + _infoLibraryImports + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryImports)
        }
        // Uses the same key shape as library_items, so a tombstone can be looked up by the item's
        // own key.
        val columnsLibraryTombstones: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsLibraryTombstones.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryTombstones.put("shelf", TableInfo.Column("shelf", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryTombstones.put("id", TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryTombstones.put("removedAt", TableInfo.Column("removedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysLibraryTombstones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesLibraryTombstones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibraryTombstones: TableInfo = TableInfo("library_tombstones", columnsLibraryTombstones, foreignKeysLibraryTombstones, indicesLibraryTombstones)
        val _existingLibraryTombstones: TableInfo = read(connection, "library_tombstones")
        if (!_infoLibraryTombstones.equals(_existingLibraryTombstones)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_tombstones(ru.dorvolia.android.data.library.LibraryRemovalRecord).
              | Expected:
              |""".trimMargin() + _infoLibraryTombstones + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryTombstones)
        }
        // Dirty marks share that key too, with changedAt as the time clearThrough() compares
        // against.
        val columnsLibraryDirty: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsLibraryDirty.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryDirty.put("shelf", TableInfo.Column("shelf", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryDirty.put("id", TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibraryDirty.put("changedAt", TableInfo.Column("changedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysLibraryDirty: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesLibraryDirty: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibraryDirty: TableInfo = TableInfo("library_dirty", columnsLibraryDirty, foreignKeysLibraryDirty, indicesLibraryDirty)
        val _existingLibraryDirty: TableInfo = read(connection, "library_dirty")
        if (!_infoLibraryDirty.equals(_existingLibraryDirty)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_dirty(ru.dorvolia.android.data.library.LibraryDirtyRecord).
              | Expected:
              |""".trimMargin() + _infoLibraryDirty + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryDirty)
        }
        // The owner is the whole key here, unlike the three-part keys above.
        val columnsLibrarySyncMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsLibrarySyncMeta.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibrarySyncMeta.put("clock", TableInfo.Column("clock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsLibrarySyncMeta.put("initialized", TableInfo.Column("initialized", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysLibrarySyncMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesLibrarySyncMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibrarySyncMeta: TableInfo = TableInfo("library_sync_meta", columnsLibrarySyncMeta, foreignKeysLibrarySyncMeta, indicesLibrarySyncMeta)
        val _existingLibrarySyncMeta: TableInfo = read(connection, "library_sync_meta")
        if (!_infoLibrarySyncMeta.equals(_existingLibrarySyncMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_sync_meta(ru.dorvolia.android.data.library.LibraryMetaRecord).
              | Expected:
              |""".trimMargin() + _infoLibrarySyncMeta + """
              |
              | Found:
              |""".trimMargin() + _existingLibrarySyncMeta)
        }
        // Reached only when all five tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No FTS shadow tables or views exist, so both maps stay empty and the tracker watches the five
   * tables by name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, shadowTablesMap, viewTables, "library_items", "library_imports", "library_tombstones", "library_dirty", "library_sync_meta")
  }

  /**
   * Passes false because no table declares foreign keys, which matches the empty foreign-key sets
   * checked above; room_master_table is not cleared.
   */
  public override fun clearAllTables() {
    super.performClear(false, "library_items", "library_imports", "library_tombstones", "library_dirty", "library_sync_meta")
  }

  /**
   * Tells Room which type converters the DAO needs, as declared by LibraryDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both this and createAutoMigrations return empty collections, because no auto-migrations are
   * declared for the single schema version.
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
   * Returns the lazily built DAO, the same instance on every call.
   */
  public override fun records(): LibraryDao = _libraryDao.value
}
