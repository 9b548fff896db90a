/*
 * Provides the Room runtime behind LocalStatisticsDatabase. It creates both tables in a new file,
 * checks an existing file's tables against the expected layout when the database is opened, and
 * hands out one lazily built DAO. The open delegate carries version 1 and identity hashes that
 * Room compares with the hash stored in room_master_table. The invalidation tracker watches both
 * tables, and clearAllTables empties them. No type converters, auto-migration specs or
 * auto-migrations are registered, so those methods return empty collections.
 */
package ru.dorvolia.android.data.usage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class LocalStatisticsDatabase_Impl : LocalStatisticsDatabase() {
  /**
   * The DAO is built on the first statistics() call, and that same instance is reused afterwards.
   */
  private val _localStatisticsDao: Lazy<LocalStatisticsDao> = lazy {
    LocalStatisticsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the same string that createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "8741259edfe6918ffbad2e85c866cddd", "b3075dab980ec54097da7314ea2421e1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key over all three columns is what makes the DAO's INSERT OR
        // IGNORE skip a repeated triple.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seen_content` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `identity` TEXT NOT NULL, PRIMARY KEY(`owner`, `kind`, `identity`))")
        // owner is the only primary key, so INSERT OR REPLACE keeps one row per owner.
        // helpedRecipients is the only column that allows NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage_totals` (`owner` TEXT NOT NULL, `foregroundMillis` INTEGER NOT NULL, `launches` INTEGER NOT NULL, `helpedRecipients` INTEGER, `seeded` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // OR REPLACE overwrites the single hash row instead of failing if the row already exists.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8741259edfe6918ffbad2e85c866cddd')")
      }

      // Only the two entity tables are dropped here, and room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `seen_content`")
        connection.execSQL("DROP TABLE IF EXISTS `usage_totals`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Setting up the invalidation tracker on this connection lets later writes to the watched
        // tables be reported to observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // file. The first mismatch returns a failed result holding both descriptions, and success is
      // returned only when both tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSeenContent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary-key position and default value. Here
        // owner=1, kind=2 and identity=3 mirror PRIMARY KEY(owner, kind, identity), and 0 marks a
        // column that is not part of the key.
        _columnsSeenContent.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeenContent.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeenContent.put("identity", TableInfo.Column("identity", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeenContent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeenContent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeenContent: TableInfo = TableInfo("seen_content", _columnsSeenContent,
            _foreignKeysSeenContent, _indicesSeenContent)
        val _existingSeenContent: TableInfo = read(connection, "seen_content")
        if (!_infoSeenContent.equals(_existingSeenContent)) {
          return ValidationResult(false, """
              |seen_content(ru.dorvolia.android.data.usage.StatisticSeen).
              | Expected:
              |""".trimMargin() + _infoSeenContent + """
              |
              | Found:
              |""".trimMargin() + _existingSeenContent)
        }
        val _columnsUsageTotals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsageTotals.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageTotals.put("foregroundMillis", TableInfo.Column("foregroundMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageTotals.put("launches", TableInfo.Column("launches", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, matching the nullable helpedRecipients column in CREATE TABLE.
        _columnsUsageTotals.put("helpedRecipients", TableInfo.Column("helpedRecipients", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageTotals.put("seeded", TableInfo.Column("seeded", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsageTotals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageTotals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsageTotals: TableInfo = TableInfo("usage_totals", _columnsUsageTotals,
            _foreignKeysUsageTotals, _indicesUsageTotals)
        val _existingUsageTotals: TableInfo = read(connection, "usage_totals")
        if (!_infoUsageTotals.equals(_existingUsageTotals)) {
          return ValidationResult(false, """
              |usage_totals(ru.dorvolia.android.data.usage.StatisticTotals).
              | Expected:
              |""".trimMargin() + _infoUsageTotals + """
              |
              | Found:
              |""".trimMargin() + _existingUsageTotals)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The shadow-table and view maps are empty because only the two plain tables are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "seen_content", "usage_totals")
  }

  public override fun clearAllTables() {
    // false is passed because neither table declares foreign keys.
    super.performClear(false, "seen_content", "usage_totals")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the DAO together with its empty list of required converters.
    _typeConvertersMap.put(LocalStatisticsDao::class, LocalStatisticsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily created DAO instance.
   */
  public override fun statistics(): LocalStatisticsDao = _localStatisticsDao.value
}
