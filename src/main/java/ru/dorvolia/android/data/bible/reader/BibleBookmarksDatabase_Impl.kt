package ru.dorvolia.android.data.bible.reader

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncDao_BibleBookmarksDatabase_Impl

@Generated
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BibleBookmarksDatabase_Impl : BibleBookmarksDatabase() {
  private val _bibleBookmarksDao: Lazy<BibleBookmarksDao> = lazy {
    BibleBookmarksDao_Impl(this)
  }

  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
    SavedSyncDao_BibleBookmarksDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "b137e0a70695b87686faea600dc7b516", "f6e63c0bca8017f168574385ba84872d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bible_bookmarks` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `path` TEXT NOT NULL, `text` TEXT NOT NULL, `note` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL DEFAULT 0, `colorKey` TEXT NOT NULL DEFAULT 'yellow', PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bible_bookmarks_owner_updatedAt_id` ON `bible_bookmarks` (`owner`, `updatedAt`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bible_bookmarks_owner_createdAt_id` ON `bible_bookmarks` (`owner`, `createdAt`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bible_bookmarks_owner_path` ON `bible_bookmarks` (`owner`, `path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b137e0a70695b87686faea600dc7b516')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `bible_bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsBibleBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBibleBookmarks.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBibleBookmarks.put("colorKey", TableInfo.Column("colorKey", "TEXT", true, 0,
            "'yellow'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBibleBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBibleBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBibleBookmarks.add(TableInfo.Index("index_bible_bookmarks_owner_updatedAt_id",
            false, listOf("owner", "updatedAt", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesBibleBookmarks.add(TableInfo.Index("index_bible_bookmarks_owner_createdAt_id",
            false, listOf("owner", "createdAt", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesBibleBookmarks.add(TableInfo.Index("index_bible_bookmarks_owner_path", false,
            listOf("owner", "path"), listOf("ASC", "ASC")))
        val _infoBibleBookmarks: TableInfo = TableInfo("bible_bookmarks", _columnsBibleBookmarks,
            _foreignKeysBibleBookmarks, _indicesBibleBookmarks)
        val _existingBibleBookmarks: TableInfo = read(connection, "bible_bookmarks")
        if (!_infoBibleBookmarks.equals(_existingBibleBookmarks)) {
          return ValidationResult(false, """
              |bible_bookmarks(ru.dorvolia.android.data.bible.reader.BibleBookmark).
              | Expected:
              |""".trimMargin() + _infoBibleBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBibleBookmarks)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedSync.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("body", TableInfo.Column("body", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedSync.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedSync: TableInfo = TableInfo("saved_sync", _columnsSavedSync,
            _foreignKeysSavedSync, _indicesSavedSync)
        val _existingSavedSync: TableInfo = read(connection, "saved_sync")
        if (!_infoSavedSync.equals(_existingSavedSync)) {
          return ValidationResult(false, """
              |saved_sync(ru.dorvolia.android.data.sync.SavedSyncRecord).
              | Expected:
              |""".trimMargin() + _infoSavedSync + """
              |
              | Found:
              |""".trimMargin() + _existingSavedSync)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bible_bookmarks", "saved_sync")
  }

  public override fun clearAllTables() {
    super.performClear(false, "bible_bookmarks", "saved_sync")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BibleBookmarksDao::class, BibleBookmarksDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class,
        SavedSyncDao_BibleBookmarksDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun records(): BibleBookmarksDao = _bibleBookmarksDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
