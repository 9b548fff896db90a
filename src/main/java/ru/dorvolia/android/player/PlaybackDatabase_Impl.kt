/*
 * Implements the Room database for playback state, covering four tables: queues, positions,
 * dirty_positions and sync_meta. When Room opens the database it calls createOpenDelegate. The
 * delegate's createAllTables builds a fresh file, onValidateSchema checks an existing file against
 * the expected layout, and onOpen starts change tracking. The same four table names appear in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so adding or renaming a table means editing every one of those places together. Callers reach
 * the single PlaybackDao through records().
 */
package ru.dorvolia.android.player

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

class PlaybackDatabase_Impl() : PlaybackDatabase() {
    /**
     * The DAO is built on first use and then reused for the life of this database object. Kotlin's
     * default lazy is synchronized, so concurrent first calls still get one PlaybackDao_Impl.
     */
    private val _playbackDao: Lazy<PlaybackDao> = lazy {
        PlaybackDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 1. The first string must stay identical to the value inserted into
        // room_master_table in createAllTables, because Room compares the stored value with the
        // delegate's value to detect a changed schema.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "6efc6bb5a3fb20a9e56324016682a50d", "28d1f1e1ada31c046eb32450834be33c") {
            override fun createAllTables(connection: SQLiteConnection) {
                // The primary key is owner alone, so each owner has at most one queue row. Track
                // list, position and playback settings are all held in that single row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `queues` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `trackIndex` INTEGER NOT NULL, `speed` REAL NOT NULL, `repeatMode` INTEGER NOT NULL, `shuffle` INTEGER NOT NULL, `tracksFile` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_queues_updatedAt` ON `queues` (`updatedAt`)")
                // The composite key (owner, fileId) gives one saved position per owner per file.
                // For example, owner "a" with fileId 7 and owner "b" with fileId 7 are two
                // separate rows.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`owner` TEXT NOT NULL, `fileId` INTEGER NOT NULL, `time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `finished` INTEGER NOT NULL, `wasStarted` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `workId` TEXT NOT NULL, `kind` TEXT NOT NULL, PRIMARY KEY(`owner`, `fileId`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_positions_updatedAt` ON `positions` (`updatedAt`)")
                // Uses the same (owner, fileId) key as positions, so a file is marked at most once
                // per owner. The index leads with owner, which supports filtering by owner and
                // then ordering by updatedAt.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `dirty_positions` (`owner` TEXT NOT NULL, `fileId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`, `fileId`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dirty_positions_owner_updatedAt` ON `dirty_positions` (`owner`, `updatedAt`)")
                // The only column is the key, so each owner has at most one row and the table
                // stores no other value.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`owner` TEXT NOT NULL, PRIMARY KEY(`owner`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE with a fixed id keeps exactly one hash row, even if this runs
                // again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6efc6bb5a3fb20a9e56324016682a50d')")
            }

            // Only the four entity tables are dropped. room_master_table survives and is
            // overwritten on the next createAllTables.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `queues`")
                connection.execSQL("DROP TABLE IF EXISTS `positions`")
                connection.execSQL("DROP TABLE IF EXISTS `dirty_positions`")
                connection.execSQL("DROP TABLE IF EXISTS `sync_meta`")
            }

            // This hooks the invalidation tracker to the live connection, so writes to the four
            // tracked tables can notify observers.
            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Runs before any migration step touches the schema.
            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // Builds the expected TableInfo for each table and compares it with what read() finds
            // on disk, in the order queues, positions, dirty_positions, sync_meta. It returns on
            // the first mismatch, so later tables are not checked. For example, if positions
            // lacked the kind column, queues would pass, and the result would name positions and
            // PlaybackPositionRecord with the expected and found layouts.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsQueues: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
                // A primaryKeyPosition of 1 makes owner the first, and here the only, key column.
                // Columns with 0 are not part of the key.
                _columnsQueues.put("owner", TableInfo.Column(name = "owner", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("id", TableInfo.Column(name = "id", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("title", TableInfo.Column(name = "title", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("trackIndex", TableInfo.Column(name = "trackIndex", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("speed", TableInfo.Column(name = "speed", type = "REAL", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("repeatMode", TableInfo.Column(name = "repeatMode", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("shuffle", TableInfo.Column(name = "shuffle", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("tracksFile", TableInfo.Column(name = "tracksFile", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsQueues.put("updatedAt", TableInfo.Column(name = "updatedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysQueues: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
                val _indicesQueues: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
                // The name, non-unique flag, column and ASC order must all match the CREATE INDEX
                // statement for queues, or validation fails.
                _indicesQueues.add(TableInfo.Index(name = "index_queues_updatedAt", unique = false, columns = listOf("updatedAt"), orders = listOf("ASC")))
                val _infoQueues: TableInfo = TableInfo(name = "queues", columns = _columnsQueues, foreignKeys = _foreignKeysQueues, indices = _indicesQueues)
                val _existingQueues: TableInfo = read(connection, "queues")
                // TableInfo equality covers columns, foreign keys and indices, so a stray extra
                // index on disk also counts as a mismatch.
                if (!_infoQueues.equals(_existingQueues)) {
                    return RoomOpenDelegate.ValidationResult(isValid = false, expectedFoundMsg = "queues(ru.dorvolia.android.player.PlaybackQueueRecord).\n Expected:\n" + _infoQueues + "\n" + " Found:\n" + _existingQueues)
                }
                val _columnsPositions: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
                _columnsPositions.put("owner", TableInfo.Column(name = "owner", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                // Position 2 places fileId second in the key, matching PRIMARY KEY(`owner`,
                // `fileId`). Swapping the order in either place breaks validation.
                _columnsPositions.put("fileId", TableInfo.Column(name = "fileId", type = "INTEGER", notNull = true, primaryKeyPosition = 2, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("time", TableInfo.Column(name = "time", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("duration", TableInfo.Column(name = "duration", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("finished", TableInfo.Column(name = "finished", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("wasStarted", TableInfo.Column(name = "wasStarted", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("updatedAt", TableInfo.Column(name = "updatedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("workId", TableInfo.Column(name = "workId", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("kind", TableInfo.Column(name = "kind", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPositions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
                val _indicesPositions: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
                // This is a single-column index on updatedAt, unlike the two-column index expected
                // for dirty_positions.
                _indicesPositions.add(TableInfo.Index(name = "index_positions_updatedAt", unique = false, columns = listOf("updatedAt"), orders = listOf("ASC")))
                val _infoPositions: TableInfo = TableInfo(name = "positions", columns = _columnsPositions, foreignKeys = _foreignKeysPositions, indices = _indicesPositions)
                val _existingPositions: TableInfo = read(connection, "positions")
                if (!_infoPositions.equals(_existingPositions)) {
                    return RoomOpenDelegate.ValidationResult(isValid = false, expectedFoundMsg = "positions(ru.dorvolia.android.player.PlaybackPositionRecord).\n Expected:\n" + _infoPositions + "\n" + " Found:\n" + _existingPositions)
                }
                val _columnsDirtyPositions: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
                _columnsDirtyPositions.put("owner", TableInfo.Column(name = "owner", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsDirtyPositions.put("fileId", TableInfo.Column(name = "fileId", type = "INTEGER", notNull = true, primaryKeyPosition = 2, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsDirtyPositions.put("updatedAt", TableInfo.Column(name = "updatedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysDirtyPositions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
                val _indicesDirtyPositions: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
                // Column order matters: the index must be (owner, updatedAt) in that order, each
                // ascending.
                _indicesDirtyPositions.add(TableInfo.Index(name = "index_dirty_positions_owner_updatedAt", unique = false, columns = listOf("owner", "updatedAt"), orders = listOf("ASC", "ASC")))
                val _infoDirtyPositions: TableInfo = TableInfo(name = "dirty_positions", columns = _columnsDirtyPositions, foreignKeys = _foreignKeysDirtyPositions, indices = _indicesDirtyPositions)
                val _existingDirtyPositions: TableInfo = read(connection, "dirty_positions")
                if (!_infoDirtyPositions.equals(_existingDirtyPositions)) {
                    return RoomOpenDelegate.ValidationResult(isValid = false, expectedFoundMsg = "dirty_positions(ru.dorvolia.android.player.PlaybackDirtyRecord).\n Expected:\n" + _infoDirtyPositions + "\n" + " Found:\n" + _existingDirtyPositions)
                }
                val _columnsSyncMeta: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
                _columnsSyncMeta.put("owner", TableInfo.Column(name = "owner", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSyncMeta: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
                val _indicesSyncMeta: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
                // No indices are expected here, so any index added to sync_meta on disk would fail
                // validation.
                val _infoSyncMeta: TableInfo = TableInfo(name = "sync_meta", columns = _columnsSyncMeta, foreignKeys = _foreignKeysSyncMeta, indices = _indicesSyncMeta)
                val _existingSyncMeta: TableInfo = read(connection, "sync_meta")
                if (!_infoSyncMeta.equals(_existingSyncMeta)) {
                    return RoomOpenDelegate.ValidationResult(isValid = false, expectedFoundMsg = "sync_meta(ru.dorvolia.android.player.PlaybackSyncRecord).\n Expected:\n" + _infoSyncMeta + "\n" + " Found:\n" + _existingSyncMeta)
                }
                // This point is reached only when all four tables matched.
                return RoomOpenDelegate.ValidationResult(isValid = true, expectedFoundMsg = null)
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }
        }
        return _openDelegate
    }

    /**
     * There are no shadow tables or views, so only the four named tables are watched for changes.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
        val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "queues", "positions", "dirty_positions", "sync_meta")
    }

    override fun clearAllTables() {
        // Empties the same four tables that the tracker watches. room_master_table is not listed,
        // so the stored hash is kept.
        super.performClear(false, "queues", "positions", "dirty_positions", "sync_meta")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        // The converters PlaybackDao needs come from PlaybackDao_Impl itself, so this map has one
        // entry, keyed by the DAO interface.
        _typeConvertersMap.put(PlaybackDao::class, PlaybackDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // The set is empty because no auto-migration specs are declared.
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        // No automatic migrations are supplied, so moving past version 1 needs migrations
        // registered elsewhere.
        val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
        return _autoMigrations
    }

    /**
     * The first call constructs the DAO, and every later call returns that same instance.
     */
    override fun records(): PlaybackDao = _playbackDao.value
}
