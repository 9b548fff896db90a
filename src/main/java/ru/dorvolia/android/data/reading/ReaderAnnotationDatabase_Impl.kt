/*
 * Implements ReaderAnnotationDatabase for Room: it supplies the version-4 schema, checks an opened
 * file against it, and builds the DAOs on demand. Room obtains the open delegate when opening a
 * file. The delegate creates every table on a fresh file, runs hooks around migrations, and
 * compares each table's columns, primary key order and indexes with what SQLite reports. The
 * invalidation tracker and clearAllTables name the same three tables. annotations() and
 * savedSync() return lazily built DAO instances bound to this database.
 */
package ru.dorvolia.android.data.reading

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
import ru.dorvolia.android.data.sync.SavedSyncDao_ReaderAnnotationDatabase_Impl

@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"))
public class ReaderAnnotationDatabase_Impl : ReaderAnnotationDatabase() {
  /**
   * Built on the first call to annotations() and reused afterwards. Kotlin's lazy synchronizes the
   * first build by default, so concurrent first calls still share one instance.
   */
  private val _readerAnnotationDao: Lazy<ReaderAnnotationDao> = lazy {
    ReaderAnnotationDao_Impl(this)
  }

  /**
   * Follows the same lazy pattern for the saved sync DAO.
   */
  private val _savedSyncDao: Lazy<SavedSyncDao> = lazy {
     SavedSyncDao_ReaderAnnotationDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the @Database version. The first hash is stored in room_master_table
    // on creation and compared on later opens, so a schema changed without a version bump is
    // detected. The second is an older-format hash that Room also accepts.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "07409b91758bd22ecf8d56d8f6de2ec4", "3afc2cf8eaf1c3bf4c014f9866a8703f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Fresh-install form of annotations. Here owner sits between page_count and the position
        // columns, while migration 3→4 appends it last. Validation still passes because columns
        // are compared by name, not by position.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotations` (`id` TEXT NOT NULL, `identity` TEXT NOT NULL, `kind` TEXT NOT NULL, `book_id` INTEGER NOT NULL, `work_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `chapter` TEXT NOT NULL, `text` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `cover_url` TEXT, `quote_exact` TEXT, `quote_prefix` TEXT, `quote_suffix` TEXT, `color_key` TEXT, `note` TEXT NOT NULL DEFAULT '', `book_fraction` REAL, `modified_at` INTEGER NOT NULL DEFAULT 0, `page_number` INTEGER, `page_count` INTEGER, `owner` TEXT NOT NULL DEFAULT 'guest', `position_bookId` INTEGER NOT NULL, `position_contentVersion` TEXT NOT NULL, `position_segmentId` TEXT NOT NULL, `position_chapterIndex` INTEGER NOT NULL, `position_totalChapters` INTEGER NOT NULL, `position_chapterFraction` REAL NOT NULL, `position_paragraphIndex` INTEGER NOT NULL, `position_paragraphFraction` REAL NOT NULL, `position_paragraphFingerprint` TEXT NOT NULL, `position_updatedAt` INTEGER NOT NULL, `position_characterOffset` INTEGER NOT NULL, `quote_start_segmentId` TEXT, `quote_start_paragraphIndex` INTEGER, `quote_start_characterOffset` INTEGER, `quote_end_segmentId` TEXT, `quote_end_paragraphIndex` INTEGER, `quote_end_characterOffset` INTEGER, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_annotations_owner_identity` ON `annotations` (`owner`, `identity`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_annotations_created_at_id` ON `annotations` (`created_at` DESC, `id` DESC)")
        // book_id and kind ascend and created_at and id descend, so rows for one book and kind can
        // be read newest first from this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_annotations_book_id_kind_created_at_id` ON `annotations` (`book_id` ASC, `kind` ASC, `created_at` DESC, `id` DESC)")
        // book_id alone is the key, so each book has at most one cover URL; a second row with the
        // same book_id conflicts with the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotation_covers` (`book_id` INTEGER NOT NULL, `cover_url` TEXT NOT NULL, PRIMARY KEY(`book_id`))")
        // Keyed by owner and id, like annotations; body may be NULL, while updatedAt and dirty are
        // required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_sync` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `body` TEXT, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id together with OR REPLACE keeps a single identity row. Later opens
        // compare that row with the hash passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07409b91758bd22ecf8d56d8f6de2ec4')")
      }

      // Drops only the three entity tables and leaves room_master_table in place; IF EXISTS lets
      // this run when a table is already missing.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `annotations`")
        connection.execSQL("DROP TABLE IF EXISTS `annotation_covers`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_sync`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, so observers of the three tables hear about
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any Migration.migrate, including the three registered in
        // ReaderAnnotationDatabase.open.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // A false result carries a message naming the entity and showing expected against found
      // schema, and Room then refuses to use the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAnnotations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null, primary key position and default text. id
        // has position 2 and owner position 1, matching PRIMARY KEY(owner, id); non-key columns
        // use 0.
        _columnsAnnotations.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("identity", TableInfo.Column("identity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("book_id", TableInfo.Column("book_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("work_id", TableInfo.Column("work_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("author", TableInfo.Column("author", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("chapter", TableInfo.Column("chapter", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("cover_url", TableInfo.Column("cover_url", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_exact", TableInfo.Column("quote_exact", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_prefix", TableInfo.Column("quote_prefix", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_suffix", TableInfo.Column("quote_suffix", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("color_key", TableInfo.Column("color_key", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Defaults take part in the comparison, so the migration's DEFAULT for note, and DEFAULT 0
        // for modified_at, must be written as they are here.
        _columnsAnnotations.put("note", TableInfo.Column("note", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("book_fraction", TableInfo.Column("book_fraction", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("modified_at", TableInfo.Column("modified_at", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("page_number", TableInfo.Column("page_number", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("page_count", TableInfo.Column("page_count", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both CREATE statements declare DEFAULT 'guest', so this column matches on fresh installs
        // and after migration 3→4; an insert that omits owner gets 'guest'.
        _columnsAnnotations.put("owner", TableInfo.Column("owner", "TEXT", true, 1, "'guest'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_bookId", TableInfo.Column("position_bookId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_contentVersion",
            TableInfo.Column("position_contentVersion", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_segmentId", TableInfo.Column("position_segmentId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_chapterIndex",
            TableInfo.Column("position_chapterIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_totalChapters",
            TableInfo.Column("position_totalChapters", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_chapterFraction",
            TableInfo.Column("position_chapterFraction", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_paragraphIndex",
            TableInfo.Column("position_paragraphIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_paragraphFraction",
            TableInfo.Column("position_paragraphFraction", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_paragraphFingerprint",
            TableInfo.Column("position_paragraphFingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_updatedAt", TableInfo.Column("position_updatedAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("position_characterOffset",
            TableInfo.Column("position_characterOffset", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_start_segmentId", TableInfo.Column("quote_start_segmentId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_start_paragraphIndex",
            TableInfo.Column("quote_start_paragraphIndex", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_start_characterOffset",
            TableInfo.Column("quote_start_characterOffset", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_end_segmentId", TableInfo.Column("quote_end_segmentId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_end_paragraphIndex",
            TableInfo.Column("quote_end_paragraphIndex", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("quote_end_characterOffset",
            TableInfo.Column("quote_end_characterOffset", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are declared for any table, which is also why clearAllTables passes
        // false.
        val _foreignKeysAnnotations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnotations: MutableSet<TableInfo.Index> = mutableSetOf()
        // The migration creates indexes with these exact names and column lists; any other name,
        // uniqueness or column list fails validation.
        _indicesAnnotations.add(TableInfo.Index("index_annotations_owner_identity", true,
            listOf("owner", "identity"), listOf("ASC", "ASC")))
        _indicesAnnotations.add(TableInfo.Index("index_annotations_created_at_id", false,
            listOf("created_at", "id"), listOf("DESC", "DESC")))
        // An index column without a direction reads back as ASC, so the migration's unmarked
        // book_id and kind still match this list.
        _indicesAnnotations.add(TableInfo.Index("index_annotations_book_id_kind_created_at_id",
            false, listOf("book_id", "kind", "created_at", "id"), listOf("ASC", "ASC", "DESC",
            "DESC")))
        val _infoAnnotations: TableInfo = TableInfo("annotations", _columnsAnnotations,
            _foreignKeysAnnotations, _indicesAnnotations)
        // Reads the real columns, keys and indexes of the table from the open connection.
        val _existingAnnotations: TableInfo = read(connection, "annotations")
        // The first mismatching table returns at once, so the message describes only that table.
        if (!_infoAnnotations.equals(_existingAnnotations)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |annotations(ru.dorvolia.android.data.reading.ReaderAnnotationEntity).
              | Expected:
              |""".trimMargin() + _infoAnnotations + """
              |
              | Found:
              |""".trimMargin() + _existingAnnotations)
        }
        val _columnsAnnotationCovers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // book_id is the only key column, hence position 1.
        _columnsAnnotationCovers.put("book_id", TableInfo.Column("book_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationCovers.put("cover_url", TableInfo.Column("cover_url", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnotationCovers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnotationCovers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnnotationCovers: TableInfo = TableInfo("annotation_covers",
            _columnsAnnotationCovers, _foreignKeysAnnotationCovers, _indicesAnnotationCovers)
        val _existingAnnotationCovers: TableInfo = read(connection, "annotation_covers")
        if (!_infoAnnotationCovers.equals(_existingAnnotationCovers)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |annotation_covers(ru.dorvolia.android.data.reading.ReaderAnnotationCover).
              | Expected:
              |""".trimMargin() + _infoAnnotationCovers + """
              |
              | Found:
              |""".trimMargin() + _existingAnnotationCovers)
        }
        val _columnsSavedSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 for owner and 2 for id give the key order (owner, id) used by the CREATE
        // statement.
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
          return RoomOpenDelegate.ValidationResult(false,
              """
              |saved_sync(ru.dorvolia.android.data.sync.SavedSyncRecord).
              | Expected:
              |""".trimMargin() + _infoSavedSync + """
              |
              | Found:
              |""".trimMargin() + _existingSavedSync)
        }
        // Reached only when all three tables match their expected form.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // With no FTS shadow tables or views, both maps stay empty and only the three real tables are
    // watched.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "annotations",
        "annotation_covers", "saved_sync")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all three tables but keeps their schema; false matches the empty foreign
    // key sets above.
    super.performClear(false, "annotations", "annotation_covers", "saved_sync")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can tie
   * required converters to the DAO that uses them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReaderAnnotationDao::class,
        ReaderAnnotationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedSyncDao::class,
        SavedSyncDao_ReaderAnnotationDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because the manual migrations in ReaderAnnotationDatabase.open handle every schema
   * change.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns no migrations, since none of the upgrades are automatic.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call after the first returns the same DAO instance, as does savedSync() below.
   */
  public override fun annotations(): ReaderAnnotationDao = _readerAnnotationDao.value

  public override fun savedSync(): SavedSyncDao = _savedSyncDao.value
}
