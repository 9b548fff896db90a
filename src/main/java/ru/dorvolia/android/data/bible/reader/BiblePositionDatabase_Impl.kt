/*
 * Room database implementation that creates, checks and tracks the bible_positions and saved_sync
 * tables and hands out their DAOs. Room gets a delegate from createOpenDelegate. On a new file it
 * calls createAllTables, and after opening or migrating it compares the real schema against the
 * expected one in onValidateSchema. onOpen starts the invalidation tracker over both tables. Both
 * DAOs are built lazily around this same database, so they share its connections and transactions.
 */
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
import kotlin.reflect.KClass
import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncDao_BiblePositionDatabase_Impl

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL",
)
public class BiblePositionDatabase_Impl : BiblePositionDatabase() {
  private val _biblePositionDao: Lazy<BiblePositionDao> = lazy {
    BiblePositionDao_Impl(this)
  }

  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
    SavedSyncDao_BiblePositionDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string is the schema identity. createAllTables stores the same value in
    // room_master_table, and Room compares the stored value with this one on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "928fd937c6b8fda6b2fdb9a0dfbb8ed2", "421e996b43328f80cb103daccc6c9e40") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // owner alone is the primary key, which lets the DAO's INSERT OR REPLACE keep one position
        // per owner.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bible_positions` (`owner` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `slug` TEXT NOT NULL, `chapter` INTEGER NOT NULL, `verse` INTEGER NOT NULL, `to` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bible_positions_savedAt` ON `bible_positions` (`savedAt`)")
        // saved_sync uses a composite key of owner and id, so one owner can hold many rows. body
        // is its only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '928fd937c6b8fda6b2fdb9a0dfbb8ed2')")
      }

      // Only the two entity tables are dropped; room_master_table stays in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `bible_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on each open so that table changes made through the connection reach the
        // invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsBiblePositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, NOT NULL flag, position in the primary key (0
        // for none), default value and origin. They must match what createAllTables produces, or
        // validation fails.
        _columnsBiblePositions.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBiblePositions.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBiblePositions.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBiblePositions.put("chapter", TableInfo.Column("chapter", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBiblePositions.put("verse", TableInfo.Column("verse", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBiblePositions.put("to", TableInfo.Column("to", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBiblePositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBiblePositions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Non-unique ascending index on savedAt, matching the CREATE INDEX statement in
        // createAllTables.
        _indicesBiblePositions.add(TableInfo.Index("index_bible_positions_savedAt", false,
            listOf("savedAt"), listOf("ASC")))
        val _infoBiblePositions: TableInfo = TableInfo("bible_positions", _columnsBiblePositions,
            _foreignKeysBiblePositions, _indicesBiblePositions)
        val _existingBiblePositions: TableInfo = read(connection, "bible_positions")
        // On a mismatch the result carries both the expected and the found description, and
        // saved_sync is then not checked at all. Room reports a false result as an error when it
        // opens the database.
        if (!_infoBiblePositions.equals(_existingBiblePositions)) {
          return RoomOpenDelegate.ValidationResult(false,
              "bible_positions(ru.dorvolia.android.data.bible.reader.BiblePositionRecord).\n Expected:\n" +
              _infoBiblePositions + "\n Found:\n" + _existingBiblePositions)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedSync.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // id sits at primary-key position 2 after owner, mirroring PRIMARY KEY(owner, id).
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
          return RoomOpenDelegate.ValidationResult(false,
              "saved_sync(ru.dorvolia.android.data.sync.SavedSyncRecord).\n Expected:\n" +
              _infoSavedSync + "\n Found:\n" + _existingSavedSync)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so the tracker watches only the two entity tables by
    // name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bible_positions", "saved_sync")
  }

  public override fun clearAllTables() {
    // Deletes all rows from both tables; false tells Room that no foreign keys need handling.
    super.performClear(false, "bible_positions", "saved_sync")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO to the type converter classes its queries require; the list for
    // BiblePositionDao is empty.
    _typeConvertersMap.put(BiblePositionDao::class,
        BiblePositionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class,
        SavedSyncDao_BiblePositionDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migrations are declared, so upgrades depend only on the migration added in
   * BiblePositionDatabase.open.
   */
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

  /**
   * lazy yields one DAO instance per database, created on the first call. Kotlin's default lazy is
   * synchronized, so concurrent first calls still build only one.
   */
  public override fun records(): BiblePositionDao = _biblePositionDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
