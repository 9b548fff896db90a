/*
 * Stores and reads three SQLite tables for offline use through Room: offline_works holds one row
 * per work, offline_entries holds files linked to a work by workId, and public_book_exports tracks
 * export records keyed by key. Inserts go through three adapters built once in the constructor,
 * while updates and deletes prepare and bind their own statements. Reads prepare a SELECT, bind
 * the arguments, map the columns by name into OfflineWorkRecord, DownloadRow or PublicBookExport,
 * and close the statement in a finally block. Every method runs synchronously through
 * performBlocking on the shared RoomDatabase, and writes run inside a transaction. Export rows are
 * grouped by uri, failed and reported: pendingExports lists rows with no uri that have not failed,
 * completedExports lists rows with a uri that are not yet reported, and reportedExport moves a row
 * out of that second list.
 */
package ru.dorvolia.android.data.offline

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * These warning suppressions apply to the whole class and change nothing at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class OfflineDao_Impl(
  __db: RoomDatabase,
) : OfflineDao {
  /**
   * The database that every method passes to performBlocking, which supplies the connection and,
   * for writes, the transaction; it is assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every call to work(record), so the insert SQL and its binding logic are built once
   * per DAO instance rather than once per call.
   */
  private val __insertAdapterOfOfflineWorkRecord: EntityInsertAdapter<OfflineWorkRecord>

  /**
   * Reused by every call to entry(record) for rows of offline_entries.
   */
  private val __insertAdapterOfDownloadRow: EntityInsertAdapter<DownloadRow>

  /**
   * Reused by every call to export(record) for rows of public_book_exports.
   */
  private val __insertAdapterOfPublicBookExport: EntityInsertAdapter<PublicBookExport>
  /**
   * The adapters are created before any method can run, so the insert methods below can rely on
   * these fields being set.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a record that collides with an existing row on a uniqueness
    // constraint deletes that row and inserts the new one, so saving the same work again
    // overwrites it instead of failing.
    this.__insertAdapterOfOfflineWorkRecord = object : EntityInsertAdapter<OfflineWorkRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `offline_works` (`workId`,`reference`,`title`,`author`,`cover`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      // Parameters are 1-based and follow the column list in the SQL above: workId is 1 and
      // updatedAt is 6. Reordering either side without the other stores values in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineWorkRecord) {
        statement.bindLong(1, entity.workId)
        statement.bindText(2, entity.reference)
        statement.bindText(3, entity.title)
        // author and cover are nullable, so a null value is bound as SQL NULL rather than as text;
        // work(id) turns NULL back into null when reading.
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthor)
        }
        val _tmpCover: String? = entity.cover
        if (_tmpCover == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCover)
        }
        // updatedAt is stored as a plain integer with no conversion, so it reads back exactly as
        // written.
        statement.bindLong(6, entity.updatedAt)
      }
    }
    // REPLACE deletes the conflicting row before it inserts, so a re-inserted entry can get a new
    // rowid. That can change its place among entries with the same addedAt in entries(), which
    // breaks ties by rowid.
    this.__insertAdapterOfDownloadRow = object : EntityInsertAdapter<DownloadRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `offline_entries` (`key`,`workId`,`title`,`kind`,`fileId`,`format`,`mime`,`sourceUrl`,`filename`,`downloadId`,`ready`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Twelve parameters in the same order as the column list: key is 1, format is 6, ready is 11
      // and addedAt is 12.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadRow) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.workId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.fileId)
        // format is the only nullable column in this table, so it is the only one that needs a
        // NULL branch.
        val _tmpFormat: String? = entity.format
        if (_tmpFormat == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFormat)
        }
        statement.bindText(7, entity.mime)
        statement.bindText(8, entity.sourceUrl)
        statement.bindText(9, entity.filename)
        statement.bindLong(10, entity.downloadId)
        // SQLite has no boolean type, so ready is stored as 1 or 0; the readers below treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.ready) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.addedAt)
      }
    }
    // A re-insert with an existing key writes all seven columns from the new object, so reported,
    // failed and removeSource take that object's values and do not keep the old row's flags.
    this.__insertAdapterOfPublicBookExport = object : EntityInsertAdapter<PublicBookExport>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `public_book_exports` (`key`,`filename`,`mime`,`uri`,`reported`,`failed`,`removeSource`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PublicBookExport) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.filename)
        statement.bindText(3, entity.mime)
        // A NULL uri is the condition that pendingExports, removePendingExport and
        // removePendingExports select on, so binding null here keeps the row in the pending group.
        val _tmpUri: String? = entity.uri
        if (_tmpUri == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpUri)
        }
        // Each of the three flags becomes 1 or 0. For example, reported=false, failed=true and
        // removeSource=false bind 0, 1 and 0 to parameters 5, 6 and 7.
        val _tmp: Int = if (entity.reported) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.failed) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.removeSource) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
      }
    }
  }

  /**
   * Saves or overwrites one work row. The false argument marks the call as a write, and true runs
   * the insert inside a transaction, so a failed insert leaves no partial change.
   */
  public override fun work(record: OfflineWorkRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfOfflineWorkRecord.insert(_connection, record)
  }

  /**
   * Saves or overwrites one entry row in a write transaction, with the same REPLACE behaviour as
   * the adapter above.
   */
  public override fun entry(record: DownloadRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfDownloadRow.insert(_connection, record)
  }

  /**
   * Saves or overwrites one export row in a write transaction. None of the UPDATE methods below
   * sets uri or failed; they change only through a full re-insert here.
   */
  public override fun export(record: PublicBookExport): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPublicBookExport.insert(_connection, record)
  }

  /**
   * Looks up one work by workId in a read-only call that runs without a transaction, and returns
   * null when no row matches.
   */
  public override fun work(id: Long): OfflineWorkRecord? {
    val _sql: String = "SELECT * FROM offline_works WHERE workId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even if binding, a column lookup or
      // mapping throws, so the connection's statement is always released.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name in the SELECT * result, so the mapping does not depend on
        // column order. getColumnIndexOrThrow throws if a named column is missing from the result.
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: OfflineWorkRecord?
        if (_stmt.step()) {
          // Only the first row from step() is read; if several rows matched, the rest would be
          // ignored.
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpReference: String
          _tmpReference = _stmt.getText(_columnIndexOfReference)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // author is checked for NULL before getText because the column is nullable; a NULL
          // becomes null in the record.
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpCover: String?
          if (_stmt.isNull(_columnIndexOfCover)) {
            _tmpCover = null
          } else {
            _tmpCover = _stmt.getText(_columnIndexOfCover)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = OfflineWorkRecord(
            workId = _tmpWorkId,
            reference = _tmpReference,
            title = _tmpTitle,
            author = _tmpAuthor,
            cover = _tmpCover,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          // With no matching workId, step() returns false and the method returns null instead of
          // throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one entry by its key and maps all twelve columns; returns null when the key is
   * absent.
   */
  public override fun entry(key: String): DownloadRow? {
    val _sql: String = "SELECT * FROM offline_entries WHERE key=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column indexes are resolved once before reading the row, then reused for every field
        // below.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfReady: Int = getColumnIndexOrThrow(_stmt, "ready")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: DownloadRow?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          // format is the only nullable column read here; every other text column is read with
          // getText directly.
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          // The stored integer is read as a long, narrowed to Int and compared with zero: 1 gives
          // true and 0 gives false.
          val _tmpReady: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReady).toInt()
          _tmpReady = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result = DownloadRow(
            key = _tmpKey,
            workId = _tmpWorkId,
            title = _tmpTitle,
            kind = _tmpKind,
            fileId = _tmpFileId,
            format = _tmpFormat,
            mime = _tmpMime,
            sourceUrl = _tmpSourceUrl,
            filename = _tmpFilename,
            downloadId = _tmpDownloadId,
            ready = _tmpReady,
            addedAt = _tmpAddedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the reference value of every work. The query has no ORDER BY, so the list follows
   * SQLite's scan order, and an empty table gives an empty list.
   */
  public override fun references(): List<String> {
    val _sql: String = "SELECT reference FROM offline_works"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is used directly because reference is the only selected column, so no name
          // lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the entry that holds a given downloadId. LIMIT 1 means that if several entries share one
   * downloadId, only one is returned, and the query does not fix which.
   */
  public override fun download(id: Long): DownloadRow? {
    val _sql: String = "SELECT * FROM offline_entries WHERE downloadId=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfReady: Int = getColumnIndexOrThrow(_stmt, "ready")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: DownloadRow?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpReady: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReady).toInt()
          _tmpReady = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result = DownloadRow(
            key = _tmpKey,
            workId = _tmpWorkId,
            title = _tmpTitle,
            kind = _tmpKind,
            fileId = _tmpFileId,
            format = _tmpFormat,
            mime = _tmpMime,
            sourceUrl = _tmpSourceUrl,
            filename = _tmpFilename,
            downloadId = _tmpDownloadId,
            ready = _tmpReady,
            addedAt = _tmpAddedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every entry, oldest first by addedAt, with rowid breaking ties. For example, rows
   * (addedAt 100, rowid 7), (100, 4) and (90, 9) come back in the order rowid 9, 4, 7.
   */
  public override fun entries(): List<DownloadRow> {
    val _sql: String = "SELECT * FROM offline_entries ORDER BY addedAt ASC,rowid ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfReady: Int = getColumnIndexOrThrow(_stmt, "ready")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        // An empty table leaves this list empty; the loop adds one DownloadRow per row returned by
        // step().
        val _result: MutableList<DownloadRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          // Each row's ready value is decoded the same way as in entry(key): any nonzero value is
          // true.
          val _tmpReady: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReady).toInt()
          _tmpReady = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = DownloadRow(
            key = _tmpKey,
            workId = _tmpWorkId,
            title = _tmpTitle,
            kind = _tmpKind,
            fileId = _tmpFileId,
            format = _tmpFormat,
            mime = _tmpMime,
            sourceUrl = _tmpSourceUrl,
            filename = _tmpFilename,
            downloadId = _tmpDownloadId,
            ready = _tmpReady,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the entries of one work, newest first by addedAt. Unlike entries(), there is no
   * tie-breaker, so rows with the same addedAt have no fixed order.
   */
  public override fun entries(id: Long): List<DownloadRow> {
    val _sql: String = "SELECT * FROM offline_entries WHERE workId=? ORDER BY addedAt DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfReady: Int = getColumnIndexOrThrow(_stmt, "ready")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        // A workId with no entries gives an empty list, not null.
        val _result: MutableList<DownloadRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpReady: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReady).toInt()
          _tmpReady = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = DownloadRow(
            key = _tmpKey,
            workId = _tmpWorkId,
            title = _tmpTitle,
            kind = _tmpKind,
            fileId = _tmpFileId,
            format = _tmpFormat,
            mime = _tmpMime,
            sourceUrl = _tmpSourceUrl,
            filename = _tmpFilename,
            downloadId = _tmpDownloadId,
            ready = _tmpReady,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders depends on the list. For
   * example, keys [a, b, c] give "... IN (?,?,?)", with a bound to 1, b to 2 and c to 3.
   */
  public override fun entries(keys: List<String>): List<DownloadRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM offline_entries WHERE `key` IN (")
    val _inputSize: Int = keys.size
    // For an empty list no placeholders are added and the SQL ends in "IN ()". SQLite accepts that
    // and matches nothing, so the result is an empty list. A very long list can go past SQLite's
    // limit on bound parameters and make prepare throw.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Keys are bound in list order to match the placeholders. A duplicate key takes its own
        // placeholder, but a row matches IN only once, so duplicates do not repeat results.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfReady: Int = getColumnIndexOrThrow(_stmt, "ready")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<DownloadRow> = mutableListOf()
        // There is no ORDER BY, so results need not follow the order of keys, and keys with no
        // entry are simply left out.
        while (_stmt.step()) {
          val _item_1: DownloadRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          val _tmpReady: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReady).toInt()
          _tmpReady = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item_1 = DownloadRow(
            key = _tmpKey,
            workId = _tmpWorkId,
            title = _tmpTitle,
            kind = _tmpKind,
            fileId = _tmpFileId,
            format = _tmpFormat,
            mime = _tmpMime,
            sourceUrl = _tmpSourceUrl,
            filename = _tmpFilename,
            downloadId = _tmpDownloadId,
            ready = _tmpReady,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether a work has any entry whose kind is not 'cover'. A work whose only entries are
   * covers, or that has no entries at all, gives false.
   */
  public override fun hasFiles(id: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM offline_entries WHERE workId=? AND kind!='cover')"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Boolean
        // EXISTS always returns exactly one row that holds 0 or 1, so the else branch is only a
        // guard; 1 maps to true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one export record by key and returns null when none exists.
   */
  public override fun export(key: String): PublicBookExport? {
    val _sql: String = "SELECT * FROM public_book_exports WHERE key=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfReported: Int = getColumnIndexOrThrow(_stmt, "reported")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfRemoveSource: Int = getColumnIndexOrThrow(_stmt, "removeSource")
        val _result: PublicBookExport?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          // The three flags are read as integers and compared with zero, mirroring the 1/0
          // encoding in the export adapter.
          val _tmpReported: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReported).toInt()
          _tmpReported = _tmp != 0
          val _tmpFailed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_1 != 0
          val _tmpRemoveSource: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRemoveSource).toInt()
          _tmpRemoveSource = _tmp_2 != 0
          _result = PublicBookExport(
            key = _tmpKey,
            filename = _tmpFilename,
            mime = _tmpMime,
            uri = _tmpUri,
            reported = _tmpReported,
            failed = _tmpFailed,
            removeSource = _tmpRemoveSource,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists exports that have no uri yet and have not failed. A failed row stays in the table but is
   * left out here until a re-insert through export(record) sets failed back to false.
   */
  public override fun pendingExports(): List<PublicBookExport> {
    val _sql: String = "SELECT * FROM public_book_exports WHERE uri IS NULL AND failed=0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfReported: Int = getColumnIndexOrThrow(_stmt, "reported")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfRemoveSource: Int = getColumnIndexOrThrow(_stmt, "removeSource")
        val _result: MutableList<PublicBookExport> = mutableListOf()
        // Rows are added in SQLite's scan order because the query has no ORDER BY; no pending rows
        // gives an empty list.
        while (_stmt.step()) {
          val _item: PublicBookExport
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpReported: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReported).toInt()
          _tmpReported = _tmp != 0
          val _tmpFailed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_1 != 0
          val _tmpRemoveSource: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRemoveSource).toInt()
          _tmpRemoveSource = _tmp_2 != 0
          _item = PublicBookExport(
            key = _tmpKey,
            filename = _tmpFilename,
            mime = _tmpMime,
            uri = _tmpUri,
            reported = _tmpReported,
            failed = _tmpFailed,
            removeSource = _tmpRemoveSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists exports that have a uri but are not yet reported. The failed flag is not checked here,
   * so a row with a uri appears whatever its failed value.
   */
  public override fun completedExports(): List<PublicBookExport> {
    val _sql: String = "SELECT * FROM public_book_exports WHERE uri IS NOT NULL AND reported=0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfReported: Int = getColumnIndexOrThrow(_stmt, "reported")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfRemoveSource: Int = getColumnIndexOrThrow(_stmt, "removeSource")
        val _result: MutableList<PublicBookExport> = mutableListOf()
        // reportedExport(key) sets reported to 1, so a row listed now drops out of the next call.
        // For example, a row with a uri and reported 0 is listed; after reportedExport it is not.
        while (_stmt.step()) {
          val _item: PublicBookExport
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpReported: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReported).toInt()
          _tmpReported = _tmp != 0
          val _tmpFailed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_1 != 0
          val _tmpRemoveSource: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRemoveSource).toInt()
          _tmpRemoveSource = _tmp_2 != 0
          _item = PublicBookExport(
            key = _tmpKey,
            filename = _tmpFilename,
            mime = _tmpMime,
            uri = _tmpUri,
            reported = _tmpReported,
            failed = _tmpFailed,
            removeSource = _tmpRemoveSource,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the downloadId of the entry with this key and returns how many rows the UPDATE changed;
   * that count is 0 when no entry has the key.
   */
  public override fun downloadId(key: String, id: Long): Int {
    val _sql: String = "UPDATE offline_entries SET downloadId=? WHERE key=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // The second placeholder is the key in the WHERE clause, so the new id is bound first and
        // the key second.
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        // step() runs the UPDATE. getTotalChangedRows must be read right afterwards on the same
        // connection and inside the same transaction, because it reports the count for the most
        // recent change statement there.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the ready flag of one entry, encoded as 1 or 0. An absent key changes nothing and returns
   * no signal.
   */
  public override fun ready(key: String, ready: Boolean): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE offline_entries SET ready=? WHERE key=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (ready) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one entry by key; this statement touches only offline_entries, and a missing key is a
   * no-op.
   */
  public override fun remove(key: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_entries WHERE key=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all entries whose key is in the list, in one transaction. An empty list builds "IN
   * ()", which deletes nothing.
   */
  public override fun removeEntries(keys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM offline_entries WHERE `key` IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // One bound argument per key, in list order; duplicates are harmless because each row is
        // deleted once.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one work row by workId. This statement removes only from offline_works; entries that
   * share that workId are removed only through remove or removeEntries.
   */
  public override fun removeWork(id: Long): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_works WHERE workId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets reported to 1 for one export, which moves it out of completedExports; the other columns
   * are unchanged, and an absent key changes nothing.
   */
  public override fun reportedExport(key: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE public_book_exports SET reported=1 WHERE key=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes an export only while its uri is still NULL. A row that already has a uri is kept, so
   * this call cannot discard an export that already has a uri.
   */
  public override fun removePendingExport(key: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM public_book_exports WHERE key=? AND uri IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Bulk version of removePendingExport with the same uri guard. For two keys the SQL is "DELETE
   * FROM public_book_exports WHERE `key` IN (?,?) AND uri IS NULL".
   */
  public override fun removePendingExports(keys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM public_book_exports WHERE `key` IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The closing parenthesis must come before AND so that the uri condition applies to the whole
    // statement and does not sit inside the IN list.
    _stringBuilder.append(") AND uri IS NULL")
    val _sql: String = _stringBuilder.toString()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step() runs the whole delete. Keys that are absent, or whose uri is set, are skipped
        // without error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed: booleans and nullable strings are converted inline in the
   * adapters and readers above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
