/*
 * Defines the Room database that holds history items, per-owner import marks and saved sync
 * records, all keyed by owner. createOpenDelegate supplies the SQL that creates and drops the
 * three tables and checks on open that their structure still matches what the entities expect.
 * createInvalidationTracker names the same three tables so that changes to them can be observed.
 * The two DAOs are built lazily on first access and the same instance is returned from then on.
 */
package ru.dorvolia.android.data.history

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncDao_HistoryDatabase_Impl
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "EnumEntryName",
  "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class HistoryDatabase_Impl : HistoryDatabase() {
  /**
   * Built once, on the first records() call, and reused after that; the DAO gets this database as
   * its owner.
   */
  private val _historyDao: Lazy<HistoryDao> = lazy {
    HistoryDao_Impl(this)
  }

  /**
   * Built once, on the first savedSync() call, and reused after that, following the same pattern
   * as the history DAO.
   */
  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
    SavedSyncDao_HistoryDatabase_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2; the first string is the same value that createAllTables writes into
    // room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "8cab396af18c89f0a342b4e5b21f9cfe", "5c1753b099a696f6910fa3c7eba2c75c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key (owner, kind, id) lets an owner have only one row per kind and
        // id, so a second visit to the same item cannot add a duplicate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_items` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `imageUrl` TEXT, `workId` INTEGER, `fileId` INTEGER, `url` TEXT, `visitedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`, `kind`, `id`))")
        // Leading with owner lets SQLite use this index for lookups filtered by owner and ordered
        // by visitedAt; the single-column index below covers ordering by visitedAt without an
        // owner filter.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_history_items_owner_visitedAt` ON `history_items` (`owner`, `visitedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_history_items_visitedAt` ON `history_items` (`visitedAt`)")
        // Keyed by owner alone, so each owner has at most one import mark.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_imports` (`owner` TEXT NOT NULL, `markedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        // Keyed by owner and id; body is the only nullable column, and updatedAt and dirty must
        // always be set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Fixed id 42 with INSERT OR REPLACE keeps exactly one row in room_master_table, even when
        // this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8cab396af18c89f0a342b4e5b21f9cfe')")
      }

      // Drops only the three entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `history_items`")
        connection.execSQL("DROP TABLE IF EXISTS `history_imports`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the invalidation tracker on each opened connection, so writes to the tracked
        // tables can be reported as changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any FTS sync triggers before migrations run, so that migrations which alter
        // tables do not fire them.
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks history_items, then history_imports, then saved_sync, each against the structure
      // read from the live database. It returns at the first mismatch, and reports success only
      // when all three match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsHistoryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key: owner 1, kind 2, id 3,
        // and 0 for columns outside the key. These values mirror PRIMARY KEY(`owner`, `kind`,
        // `id`) in the CREATE statement.
        _columnsHistoryItems.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("id", TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("workId", TableInfo.Column("workId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("fileId", TableInfo.Column("fileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("url", TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryItems.put("visitedAt", TableInfo.Column("visitedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistoryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index names, columns and sort orders count toward equality, so an index renamed or
        // reordered in the database fails validation.
        _indicesHistoryItems.add(TableInfo.Index("index_history_items_owner_visitedAt", false, listOf("owner", "visitedAt"), listOf("ASC", "ASC")))
        _indicesHistoryItems.add(TableInfo.Index("index_history_items_visitedAt", false, listOf("visitedAt"), listOf("ASC")))
        val _infoHistoryItems: TableInfo = TableInfo("history_items", _columnsHistoryItems, _foreignKeysHistoryItems, _indicesHistoryItems)
        val _existingHistoryItems: TableInfo = read(connection, "history_items")
        if (!_infoHistoryItems.equals(_existingHistoryItems)) {
          // The message names the table and its entity class, then prints the expected and found
          // structures one after the other.
          return RoomOpenDelegate.ValidationResult(false, """
              |history_items(ru.dorvolia.android.data.history.HistoryRecord).
              | Expected:
              |""".trimMargin() + _infoHistoryItems + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryItems)
        }
        val _columnsHistoryImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryImports.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryImports.put("markedAt", TableInfo.Column("markedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistoryImports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHistoryImports: TableInfo = TableInfo("history_imports", _columnsHistoryImports, _foreignKeysHistoryImports, _indicesHistoryImports)
        val _existingHistoryImports: TableInfo = read(connection, "history_imports")
        if (!_infoHistoryImports.equals(_existingHistoryImports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |history_imports(ru.dorvolia.android.data.history.HistoryImportRecord).
              | Expected:
              |""".trimMargin() + _infoHistoryImports + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryImports)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 and 2 mirror PRIMARY KEY(`owner`, `id`) in the saved_sync CREATE statement.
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
        // Reached only when all three tables matched, so no message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because none of the tables has FTS shadow tables and no views are
    // declared.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "history_items", "history_imports", "saved_sync")
  }

  public override fun clearAllTables() {
    // Clears the rows of the same three tables that the tracker watches; the false flag matches
    // the empty foreign-key sets declared in validation.
    super.performClear(false, "history_items", "history_imports", "saved_sync")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO interface to the converters its implementation requires, so a missing
    // converter can be detected when the database is built.
    _typeConvertersMap.put(HistoryDao::class, HistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class, SavedSyncDao_HistoryDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty, so no AutoMigrationSpec instances have to be supplied when building the database.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns no automatic migrations for this schema.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  public override fun records(): HistoryDao = _historyDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
