/*
 * Implements PersonalBookDatabase on top of Room's open delegate. It creates the version-3 schema
 * for a new database file, checks an existing file's tables against the expected shape, and hands
 * out one lazily built DAO of each kind. The schema check runs when the file is opened and reports
 * the first table whose columns or indexes differ. The invalidation tracker watches the same three
 * tables that are created, dropped and cleared, so observers of any of them are notified of
 * writes.
 */
package ru.dorvolia.android.data.reading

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
import ru.dorvolia.android.data.sync.SavedSyncDao_PersonalBookDatabase_Impl

@Suppress("ktlint")
internal class PersonalBookDatabase_Impl : PersonalBookDatabase() {
    /**
     * Built on the first call to records() and then reused for the life of this database object.
     */
    private val _personalBookDao: Lazy<ru.dorvolia.android.data.reading.PersonalBookDao> = lazy {
        PersonalBookDao_Impl(this)
    }

    /**
     * Built on the first call to savedSync() and reused afterwards, like the book DAO.
     */
    private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
        SavedSyncDao_PersonalBookDatabase_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The version and identity hash given here must match the version in the @Database
        // annotation and the hash that createAllTables writes into room_master_table.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "f973a0e53621669033ebf9815a9d71f1", "7b28c46207fe8cc1fcc4c6349ba61fba") {
            override fun createAllTables(connection: SQLiteConnection) {
                // A fresh file gets the version-3 schema directly and never runs the migrations.
                // Column definitions and defaults here have to agree with onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`bookId` INTEGER NOT NULL, `digest` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `totalChapters` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `coverName` TEXT, `sizeBytes` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `openedAt` INTEGER NOT NULL, `format` TEXT NOT NULL DEFAULT 'fb2', PRIMARY KEY(`bookId`))")
                // Two books with the same digest cannot be stored. Neither migration in open
                // creates this index, so older files must already have it to pass validation.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_books_digest` ON `books` (`digest`)")
                // Composite key in the order owner, bookId. owner defaults to 'guest', the same
                // value the migration from version 2 uses.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`owner` TEXT NOT NULL DEFAULT 'guest', `bookId` INTEGER NOT NULL, `contentVersion` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `totalChapters` INTEGER NOT NULL, `chapterFraction` REAL NOT NULL, `paragraphIndex` INTEGER NOT NULL, `paragraphFraction` REAL NOT NULL, `paragraphFingerprint` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `characterOffset` INTEGER NOT NULL, PRIMARY KEY(`owner`, `bookId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
                // Room keeps the schema identity hash in this table to detect a file whose schema
                // differs from the one this code expects.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f973a0e53621669033ebf9815a9d71f1')")
            }

            // Removes the three entity tables but leaves room_master_table in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `books`")
                connection.execSQL("DROP TABLE IF EXISTS `positions`")
                connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Starts change tracking for this connection so queries observed through Flow are
                // refreshed after writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration step touches the file.
                dropFtsSyncTriggers(connection)
            }

            // Checks books, then positions, then saved_sync, and returns a failure with expected
            // and found descriptions for the first mismatch. Each Column gives name, SQL type,
            // not-null flag, position in the primary key (0 when not part of it) and default
            // value.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Primary-key position 1 makes bookId the only key column of books.
                _columnsBooks.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("digest", TableInfo.Column("digest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("author", TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("totalChapters", TableInfo.Column("totalChapters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("coverName", TableInfo.Column("coverName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBooks.put("openedAt", TableInfo.Column("openedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The default must be written exactly as the migration declared it, quotes
                // included, or a migrated file fails this check.
                _columnsBooks.put("format", TableInfo.Column("format", "TEXT", true, 0, "'fb2'", TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesBooks.add(TableInfo.Index("index_books_digest", true, listOf("digest"), listOf("ASC")))
                val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
                // Reads the actual columns, foreign keys and indexes of the table from the open
                // file.
                val _existingBooks: TableInfo = read(connection, "books")
                if (!_infoBooks.equals(_existingBooks)) {
                    return RoomOpenDelegate.ValidationResult(false, "books(ru.dorvolia.android.data.reading.PersonalBook).\n" + " Expected:\n" + _infoBooks + "\n" + " Found:\n" + _existingBooks)
                }
                val _columnsPositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Positions 1 and 2 give the key order owner, bookId. Columns are compared by name
                // through this map, so the differently ordered table built by the 2-to-3 migration
                // still matches.
                _columnsPositions.put("owner", TableInfo.Column("owner", "TEXT", true, 1, "'guest'", TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("contentVersion", TableInfo.Column("contentVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("segmentId", TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("chapterIndex", TableInfo.Column("chapterIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("totalChapters", TableInfo.Column("totalChapters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("chapterFraction", TableInfo.Column("chapterFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("paragraphIndex", TableInfo.Column("paragraphIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("paragraphFraction", TableInfo.Column("paragraphFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("paragraphFingerprint", TableInfo.Column("paragraphFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPositions.put("characterOffset", TableInfo.Column("characterOffset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesPositions: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoPositions: TableInfo = TableInfo("positions", _columnsPositions, _foreignKeysPositions, _indicesPositions)
                val _existingPositions: TableInfo = read(connection, "positions")
                if (!_infoPositions.equals(_existingPositions)) {
                    return RoomOpenDelegate.ValidationResult(false, "positions(ru.dorvolia.android.data.reading.PersonalBookPosition).\n" + " Expected:\n" + _infoPositions + "\n" + " Found:\n" + _existingPositions)
                }
                val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // owner has no default in saved_sync, unlike in positions.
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
                    return RoomOpenDelegate.ValidationResult(false, "saved_sync(ru.dorvolia.android.data.sync.SavedSyncRecord).\n" + " Expected:\n" + _infoSavedSync + "\n" + " Found:\n" + _existingSavedSync)
                }
                // Reached only when all three tables match.
                return RoomOpenDelegate.ValidationResult(true, null)
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
        // No shadow or view tables exist, and all three entity tables are watched for changes.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "positions", "saved_sync")
    }

    public override fun clearAllTables() {
        // The false argument tells Room there are no foreign keys to disable before rows are
        // deleted.
        super.performClear(false, "books", "positions", "saved_sync")
    }

    /**
     * Lists, for each DAO, the type converter classes it needs, as reported by that DAO's
     * implementation.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(PersonalBookDao::class, PersonalBookDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SavedSyncDao::class, SavedSyncDao_PersonalBookDatabase_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Empty because every schema change goes through the manual migrations registered in
     * PersonalBookDatabase.open.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * No automatic migrations are created, so upgrades rely on the migrations passed to the
     * builder.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the same DAO instance on every call.
     */
    override fun records(): PersonalBookDao = _personalBookDao.value

    override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
