package ru.dorvolia.android.data.offline

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OfflineDatabase_Impl : OfflineDatabase() {
  private val _offlineDao: Lazy<OfflineDao> = lazy {
    OfflineDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "8722950493e1e649e3d91c9eb931c573", "a3a149899357d7d6c4ded7202add192c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_entries` (`key` TEXT NOT NULL, `workId` INTEGER NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `fileId` INTEGER NOT NULL, `format` TEXT, `mime` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `filename` TEXT NOT NULL, `downloadId` INTEGER NOT NULL, `ready` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_entries_workId_addedAt` ON `offline_entries` (`workId`, `addedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_entries_downloadId` ON `offline_entries` (`downloadId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_works` (`workId` INTEGER NOT NULL, `reference` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `cover` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`workId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `public_book_exports` (`key` TEXT NOT NULL, `filename` TEXT NOT NULL, `mime` TEXT NOT NULL, `uri` TEXT, `reported` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `removeSource` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8722950493e1e649e3d91c9eb931c573')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offline_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_works`")
        connection.execSQL("DROP TABLE IF EXISTS `public_book_exports`")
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
        val _columnsOfflineEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineEntries.put("key", Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("workId", Column("workId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("kind", Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("fileId", Column("fileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("format", Column("format", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("mime", Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("sourceUrl", Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("filename", Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("downloadId", Column("downloadId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("ready", Column("ready", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineEntries.put("addedAt", Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOfflineEntries.add(TableInfo.Index("index_offline_entries_workId_addedAt", false,
            listOf("workId", "addedAt"), listOf("ASC", "ASC")))
        _indicesOfflineEntries.add(TableInfo.Index("index_offline_entries_downloadId", false,
            listOf("downloadId"), listOf("ASC")))
        val _infoOfflineEntries: TableInfo = TableInfo("offline_entries", _columnsOfflineEntries,
            _foreignKeysOfflineEntries, _indicesOfflineEntries)
        val _existingOfflineEntries: TableInfo = TableInfo.read(connection, "offline_entries")
        if (!_infoOfflineEntries.equals(_existingOfflineEntries)) {
          return ValidationResult(false,
              "offline_entries(ru.dorvolia.android.data.offline.DownloadRow).\n Expected:\n" +
              _infoOfflineEntries + "\n Found:\n" + _existingOfflineEntries)
        }
        val _columnsOfflineWorks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineWorks.put("workId", Column("workId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineWorks.put("reference", Column("reference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineWorks.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineWorks.put("author", Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineWorks.put("cover", Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineWorks.put("updatedAt", Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineWorks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineWorks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineWorks: TableInfo = TableInfo("offline_works", _columnsOfflineWorks,
            _foreignKeysOfflineWorks, _indicesOfflineWorks)
        val _existingOfflineWorks: TableInfo = TableInfo.read(connection, "offline_works")
        if (!_infoOfflineWorks.equals(_existingOfflineWorks)) {
          return ValidationResult(false,
              "offline_works(ru.dorvolia.android.data.offline.OfflineWorkRecord).\n Expected:\n" +
              _infoOfflineWorks + "\n Found:\n" + _existingOfflineWorks)
        }
        val _columnsPublicBookExports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPublicBookExports.put("key", Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("filename", Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("mime", Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("uri", Column("uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("reported", Column("reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("failed", Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicBookExports.put("removeSource", Column("removeSource", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPublicBookExports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPublicBookExports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPublicBookExports: TableInfo = TableInfo("public_book_exports",
            _columnsPublicBookExports, _foreignKeysPublicBookExports, _indicesPublicBookExports)
        val _existingPublicBookExports: TableInfo = TableInfo.read(connection,
            "public_book_exports")
        if (!_infoPublicBookExports.equals(_existingPublicBookExports)) {
          return ValidationResult(false,
              "public_book_exports(ru.dorvolia.android.data.offline.PublicBookExport).\n Expected:\n" +
              _infoPublicBookExports + "\n Found:\n" + _existingPublicBookExports)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_entries",
        "offline_works", "public_book_exports")
  }

  public override fun clearAllTables() {
    super.performClear(false, "offline_entries", "offline_works", "public_book_exports")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineDao::class, OfflineDao_Impl.getRequiredConverters())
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

  public override fun records(): OfflineDao = _offlineDao.value
}
