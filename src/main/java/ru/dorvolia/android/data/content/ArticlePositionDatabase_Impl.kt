/*
 * Implements the Room database that stores article reading positions per owner, along with a
 * saved-sync table. Room gets its open delegate from createOpenDelegate. On a fresh file that
 * delegate creates the tables and writes the identity hash. On every open it checks the live
 * schema against the expected column and index definitions, then starts invalidation tracking. The
 * two DAOs are built lazily around this instance and shared by every caller, and the invalidation
 * tracker and clearAllTables both work on the same two table names.
 */
package ru.dorvolia.android.data.content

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
import ru.dorvolia.android.data.sync.SavedSyncDao_ReaderAnnotationDatabase_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_INCORRECT", "FunctionName", "LocalVariableName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER"])
class ArticlePositionDatabase_Impl : ArticlePositionDatabase() {
  /**
   * Built on the first records() call and then reused. Kotlin's default lazy is synchronized, so
   * two threads racing on first access still get the same DAO.
   */
  private val _articlePositionDao: Lazy<ArticlePositionDao> = lazy { ArticlePositionDao_Impl(this) }

  /**
   * Built lazily with this database, like the positions DAO, and returned by savedSync().
   */
  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy { SavedSyncDao_ReaderAnnotationDatabase_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2. The first hash is the one written into room_master_table in
    // createAllTables, which lets Room compare the stored hash on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "52bf4bca5a8342ae365f5bf8c45490a7", "9d0f1d2859c6e47490de571f6db560d4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The key is (owner, url), so the same URL can hold one row per owner. The SQL default of
        // 'guest' matches the entity default, so inserts that leave out owner still pass NOT NULL.
        // The backticks are needed because index and offset are SQL keywords.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `article_positions` (`url` TEXT NOT NULL, `owner` TEXT NOT NULL DEFAULT 'guest', `index` INTEGER NOT NULL, `offset` INTEGER NOT NULL, `savedAt` INTEGER NOT NULL, `progress` REAL NOT NULL, PRIMARY KEY(`owner`, `url`))")
        // This index must match the one expected in onValidateSchema, or validation fails on every
        // open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_article_positions_savedAt` ON `article_positions` (`savedAt`)")
        // body is the only nullable column in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the same id leaves exactly one row when this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52bf4bca5a8342ae365f5bf8c45490a7')")
      }

      // Only the two entity tables are dropped here; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `article_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers table-change tracking for this connection, so DAO observers are notified of
        // writes to the tracked tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks article_positions first and returns on the first mismatch. A broken saved_sync is
      // therefore reported only once article_positions matches. Each failure message contains both
      // the expected and the found TableInfo.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsArticlePositions: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsArticlePositions.put("url", TableInfo.Column("url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // Key positions 1 for owner and 2 for url mirror PRIMARY KEY(owner, url), and 0 means the
        // column is not part of the key. The default text must equal the CREATE TABLE default
        // exactly.
        _columnsArticlePositions.put("owner", TableInfo.Column("owner", "TEXT", true, 1, "'guest'", TableInfo.CREATED_FROM_ENTITY))
        _columnsArticlePositions.put("index", TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArticlePositions.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArticlePositions.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArticlePositions.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArticlePositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesArticlePositions: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // The index is declared non-unique, with savedAt in ascending order.
        _indicesArticlePositions.add(TableInfo.Index("index_article_positions_savedAt", false, listOf("savedAt"), listOf("ASC")))
        val _infoArticlePositions: TableInfo = TableInfo("article_positions", _columnsArticlePositions, _foreignKeysArticlePositions, _indicesArticlePositions)
        val _existingArticlePositions: TableInfo = read(connection, "article_positions")
        if (!_infoArticlePositions.equals(_existingArticlePositions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |article_positions(ru.dorvolia.android.data.content.ArticlePositionRecord).
              | Expected:
              |""".trimMargin() + _infoArticlePositions + """
              |
              | Found:
              |""".trimMargin() + _existingArticlePositions)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsSavedSync.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks body as nullable, matching its DDL.
        _columnsSavedSync.put("body", TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesSavedSync: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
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
        // Reached only when both tables match the expected schema.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: no FTS shadow tables or views, so only the two named tables are
    // tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "article_positions", "saved_sync")
  }

  public override fun clearAllTables() {
    // Uses the same table list as the invalidation tracker.
    super.performClear(false, "article_positions", "saved_sync")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO interface maps to the converter classes its implementation requires.
    _typeConvertersMap.put(ArticlePositionDao::class, ArticlePositionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class, SavedSyncDao_ReaderAnnotationDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs or auto-migrations are declared, so this method and
    // createAutoMigrations both return empty collections.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same cached instance on every call.
   */
  public override fun records(): ArticlePositionDao = _articlePositionDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
