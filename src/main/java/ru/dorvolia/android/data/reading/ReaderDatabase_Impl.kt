/*
 * Concrete ReaderDatabase that Room loads for the builder, supplying the schema, its checks and
 * the DAO. createOpenDelegate returns the object Room calls around opening the file.
 * createAllTables builds the three tables and their indexes and records the identity string.
 * onOpen starts invalidation tracking, and onValidateSchema compares each live table with the
 * expected layout and stops at the first mismatch. The tracker, clearAllTables and records() all
 * work over the same three table names.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ReaderDatabase_Impl : ReaderDatabase() {
  /**
   * The DAO is built on the first records() call and reused afterwards; the default lazy is
   * synchronized, so concurrent first calls share one instance.
   */
  private val _readerDao: Lazy<ReaderDao> = lazy {
    ReaderDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The delegate takes schema version 1, matching the @Database version, plus two identity
    // strings. The first of these is the value stored in room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d2c385a4ea27b7909e3f67afe74ac40c", "dce55476f81959c40b2f24fb7cea3628") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is bookId alone, so each book holds at most one cached document. author
        // and etag are the only nullable columns, and the Boolean pinned is stored as INTEGER 0 or
        // 1, which is why queries test pinned = 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `documents` (`bookId` INTEGER NOT NULL, `workId` INTEGER NOT NULL, `version` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `totalChapters` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `byteSize` INTEGER NOT NULL, `etag` TEXT, `pinned` INTEGER NOT NULL, `checkedAt` INTEGER NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
        // This index matches the pinned, usedAt ordering used by cache() and offline().
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_documents_pinned_usedAt` ON `documents` (`pinned`, `usedAt`)")
        // The composite key (owner, bookId) gives one position per owner per book. The fractions
        // are REAL and the rest of the columns are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`owner` TEXT NOT NULL, `bookId` INTEGER NOT NULL, `contentVersion` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `totalChapters` INTEGER NOT NULL, `chapterFraction` REAL NOT NULL, `paragraphIndex` INTEGER NOT NULL, `paragraphFraction` REAL NOT NULL, `paragraphFingerprint` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `characterOffset` INTEGER NOT NULL, PRIMARY KEY(`owner`, `bookId`))")
        // This index serves queries that order or aggregate progress by updatedAt.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_progress_updatedAt` ON `progress` (`updatedAt`)")
        // The same composite key holds at most one marker per owner and book, so a newer marker
        // replaces the older one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress_dirty` (`owner` TEXT NOT NULL, `bookId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`owner`, `bookId`))")
        // This index fits the owner filter and the updatedAt comparison in clearThrough.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_progress_dirty_owner_updatedAt` ON `progress_dirty` (`owner`, `updatedAt`)")
        // Holds the identity string that Room reads back on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row even if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd2c385a4ea27b7909e3f67afe74ac40c')")
      }

      // Only the three entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `documents`")
        connection.execSQL("DROP TABLE IF EXISTS `progress`")
        connection.execSQL("DROP TABLE IF EXISTS `progress_dirty`")
      }

      // Nothing runs after creation, so a new database starts with empty tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Tracking starts on this connection, so observers are told about writes to the three
      // tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // This clears any FTS sync triggers before a migration, although none of the tables shown is
      // an FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, the expected TableInfo is built and compared with what read() finds in the
      // live file. The first difference returns false with both layouts in the message, and any
      // later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, not-null flag, position in the primary key
        // (0 means not part of it) and default value.
        _columnsDocuments.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("workId", TableInfo.Column("workId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag matches the nullable author column in the CREATE statement; one
        // mismatch like this fails validation.
        _columnsDocuments.put("author", TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("totalChapters", TableInfo.Column("totalChapters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("byteSize", TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("etag", TableInfo.Column("etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("checkedAt", TableInfo.Column("checkedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index name, uniqueness, columns and sort orders must all equal the CREATE INDEX
        // above.
        _indicesDocuments.add(TableInfo.Index("index_documents_pinned_usedAt", false, listOf("pinned", "usedAt"), listOf("ASC", "ASC")))
        val _infoDocuments: TableInfo = TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments)
        // read() returns the table as it actually exists in the open file.
        val _existingDocuments: TableInfo = read(connection, "documents")
        // Equality covers the name, columns, foreign keys and indices, so a missing index alone is
        // enough to fail.
        if (!_infoDocuments.equals(_existingDocuments)) {
          // trimMargin strips each line up to the bar, giving a table(entity) line, then Expected
          // and Found sections.
          return RoomOpenDelegate.ValidationResult(false, """
              |documents(ru.dorvolia.android.data.reading.ReaderDocumentRecord).
              | Expected:
              |""".trimMargin() + _infoDocuments + """
              |
              | Found:
              |""".trimMargin() + _existingDocuments)
        }
        // progress is checked only after documents has matched.
        val _columnsProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // owner has key position 1 and bookId has position 2, following the PRIMARY KEY(owner,
        // bookId) order.
        _columnsProgress.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("contentVersion", TableInfo.Column("contentVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("segmentId", TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("chapterIndex", TableInfo.Column("chapterIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("totalChapters", TableInfo.Column("totalChapters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("chapterFraction", TableInfo.Column("chapterFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("paragraphIndex", TableInfo.Column("paragraphIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("paragraphFraction", TableInfo.Column("paragraphFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("paragraphFingerprint", TableInfo.Column("paragraphFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("characterOffset", TableInfo.Column("characterOffset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProgress.add(TableInfo.Index("index_progress_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress, _indicesProgress)
        val _existingProgress: TableInfo = read(connection, "progress")
        if (!_infoProgress.equals(_existingProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |progress(ru.dorvolia.android.data.reading.ReaderPositionRecord).
              | Expected:
              |""".trimMargin() + _infoProgress + """
              |
              | Found:
              |""".trimMargin() + _existingProgress)
        }
        // The dirty-marker table is checked last, with the same two-column key layout as progress.
        val _columnsProgressDirty: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgressDirty.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressDirty.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressDirty.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgressDirty: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgressDirty: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProgressDirty.add(TableInfo.Index("index_progress_dirty_owner_updatedAt", false, listOf("owner", "updatedAt"), listOf("ASC", "ASC")))
        val _infoProgressDirty: TableInfo = TableInfo("progress_dirty", _columnsProgressDirty, _foreignKeysProgressDirty, _indicesProgressDirty)
        val _existingProgressDirty: TableInfo = read(connection, "progress_dirty")
        if (!_infoProgressDirty.equals(_existingProgressDirty)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |progress_dirty(ru.dorvolia.android.data.reading.ReaderDirtyRecord).
              | Expected:
              |""".trimMargin() + _infoProgressDirty + """
              |
              | Found:
              |""".trimMargin() + _existingProgressDirty)
        }
        // All three tables matched, so the result is valid with no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches all three tables; there are no FTS shadow tables or views, so both maps
   * stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "documents", "progress", "progress_dirty")
  }

  /**
   * Deletes the rows of all three tables; false is passed because no table declares foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "documents", "progress", "progress_dirty")
  }

  /**
   * Maps the DAO to the type converters that ReaderDao_Impl says it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReaderDao::class, ReaderDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list of automatic migrations is empty.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO instance.
   */
  public override fun records(): ReaderDao = _readerDao.value
}
