package ru.dorvolia.android.widget.latest

import androidx.room.InvalidationTracker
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

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LatestWidgetFeedDatabase_Impl : LatestWidgetFeedDatabase() {
  private val _latestFeedDao: Lazy<LatestFeedDao> = lazy {
    LatestFeedDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "dbc05e5b672cb23541686ebb4cdacdc5", "e46e14e9cbf47d9f90de075e5db96e53") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `widget_feed_items` (`widgetId` INTEGER NOT NULL, `key` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `source` TEXT NOT NULL, `contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `url` TEXT NOT NULL, `imageUrl` TEXT, `date` TEXT, PRIMARY KEY(`widgetId`, `key`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_widget_feed_items_widgetId_ordinal` ON `widget_feed_items` (`widgetId`, `ordinal`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `widget_feed_state` (`widgetId` INTEGER NOT NULL, `sources` TEXT NOT NULL, `generation` TEXT NOT NULL, `version` INTEGER NOT NULL, `head` TEXT NOT NULL, `next` TEXT NOT NULL, `failed` INTEGER NOT NULL, `anchor` INTEGER NOT NULL, PRIMARY KEY(`widgetId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dbc05e5b672cb23541686ebb4cdacdc5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `widget_feed_items`")
        connection.execSQL("DROP TABLE IF EXISTS `widget_feed_state`")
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
        val _columnsWidgetFeedItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWidgetFeedItems.put("widgetId", TableInfo.Column("widgetId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("key", TableInfo.Column("key", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedItems.put("date", TableInfo.Column("date", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWidgetFeedItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWidgetFeedItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWidgetFeedItems.add(TableInfo.Index("index_widget_feed_items_widgetId_ordinal", true,
            listOf("widgetId", "ordinal"), listOf("ASC", "ASC")))
        val _infoWidgetFeedItems: TableInfo = TableInfo("widget_feed_items", _columnsWidgetFeedItems,
            _foreignKeysWidgetFeedItems, _indicesWidgetFeedItems)
        val _existingWidgetFeedItems: TableInfo = read(connection, "widget_feed_items")
        if (_infoWidgetFeedItems != _existingWidgetFeedItems) {
          return ValidationResult(false, """
              |widget_feed_items(ru.dorvolia.android.widget.latest.LatestFeedEntry).
              | Expected:
              |""".trimMargin() + _infoWidgetFeedItems + """
              |
              | Found:
              |""".trimMargin() + _existingWidgetFeedItems)
        }
        val _columnsWidgetFeedState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWidgetFeedState.put("widgetId", TableInfo.Column("widgetId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("sources", TableInfo.Column("sources", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("generation", TableInfo.Column("generation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("head", TableInfo.Column("head", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("next", TableInfo.Column("next", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetFeedState.put("anchor", TableInfo.Column("anchor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWidgetFeedState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWidgetFeedState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWidgetFeedState: TableInfo = TableInfo("widget_feed_state", _columnsWidgetFeedState,
            _foreignKeysWidgetFeedState, _indicesWidgetFeedState)
        val _existingWidgetFeedState: TableInfo = read(connection, "widget_feed_state")
        if (_infoWidgetFeedState != _existingWidgetFeedState) {
          return ValidationResult(false, """
              |widget_feed_state(ru.dorvolia.android.widget.latest.LatestFeedState).
              | Expected:
              |""".trimMargin() + _infoWidgetFeedState + """
              |
              | Found:
              |""".trimMargin() + _existingWidgetFeedState)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "widget_feed_items",
        "widget_feed_state")
  }

  public override fun clearAllTables() {
    super.performClear(false, "widget_feed_items", "widget_feed_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LatestFeedDao::class, LatestFeedDao_Impl.getRequiredConverters())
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

  public override fun feeds(): LatestFeedDao = _latestFeedDao.value
}
