/*
 * Maps three SQLite tables to Kotlin records through Room. documents holds one row per book file
 * with a pin flag and a last-use time, progress holds reading positions per owner and book, and
 * progress_dirty holds owner/book markers with a timestamp. Writes run through performBlocking on
 * a writable connection inside a transaction. Reads run on a read-only connection without one,
 * prepare a single statement and close it in a finally block. Markers count only while a matching
 * progress row exists: dirty(owner) joins on it, and trimDirty deletes the rest.
 */
package ru.dorvolia.android.data.reading

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
internal class ReaderDao_Impl(private val db: RoomDatabase): ReaderDao {
  /**
   * Writes a ReaderDocumentRecord into all twelve documents columns; only document(record) uses
   * it.
   */
  private val documentInsertAdapter: EntityInsertAdapter<ReaderDocumentRecord>

  /**
   * Flattens a ReaderPositionRecord into one progress row: its owner plus the eleven fields of its
   * ReaderProgress value. Only position(record) uses it.
   */
  private val positionInsertAdapter: EntityInsertAdapter<ReaderPositionRecord>

  /**
   * Writes owner, bookId and updatedAt into progress_dirty; only dirty(record) uses it.
   */
  private val dirtyInsertAdapter: EntityInsertAdapter<ReaderDirtyRecord>
  /**
   * The three adapters are declared without initialisers, so they must be assigned here, in the
   * constructor, before any insert method reads them.
   */
  init {
    this.documentInsertAdapter = object : EntityInsertAdapter<ReaderDocumentRecord>() {
      // INSERT OR REPLACE makes a row that clashes with an existing one on a primary or unique key
      // of documents replace it instead of failing. Calling document(record) again for the same
      // key therefore overwrites title, pin flag and times together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `documents` (`bookId`,`workId`,`version`,`title`,`author`,`totalChapters`,`fileName`,`byteSize`,`etag`,`pinned`,`checkedAt`,`usedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions follow the column list in createQuery exactly; reordering one side
      // without the other puts values into the wrong columns. author and etag are nullable and
      // become SQL NULL, and pinned is stored as 1 or 0 because SQLite has no boolean type.
      protected override fun bind(statement: SQLiteStatement, entity: ReaderDocumentRecord) {
        statement.bindLong(1, entity.bookId)
        statement.bindLong(2, entity.workId)
        statement.bindText(3, entity.version)
        statement.bindText(4, entity.title)
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAuthor)
        }
        // totalChapters is an Int widened to Long; the readers narrow it back with toInt, which
        // keeps only the low 32 bits.
        statement.bindLong(6, entity.totalChapters.toLong())
        statement.bindText(7, entity.fileName)
        statement.bindLong(8, entity.byteSize)
        val _tmpEtag: String? = entity.etag
        if (_tmpEtag == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEtag)
        }
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.checkedAt)
        statement.bindLong(12, entity.usedAt)
      }
    }
    this.positionInsertAdapter = object : EntityInsertAdapter<ReaderPositionRecord>() {
      // Replaces a clashing row instead of failing, so repeated saves under the same key leave one
      // row that holds the latest values, including updatedAt.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `progress` (`owner`,`bookId`,`contentVersion`,`segmentId`,`chapterIndex`,`totalChapters`,`chapterFraction`,`paragraphIndex`,`paragraphFraction`,`paragraphFingerprint`,`updatedAt`,`characterOffset`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // owner comes from the record itself and the other eleven columns from its nested
      // ReaderProgress, so the table holds the progress value flattened. The fractions are Floats
      // bound as doubles; a Float converted to Double and back is exact, so the readers recover
      // the same value.
      protected override fun bind(statement: SQLiteStatement, entity: ReaderPositionRecord) {
        statement.bindText(1, entity.owner)
        val _tmpValue: ReaderProgress = entity.value
        statement.bindLong(2, _tmpValue.bookId)
        statement.bindText(3, _tmpValue.contentVersion)
        statement.bindText(4, _tmpValue.segmentId)
        statement.bindLong(5, _tmpValue.chapterIndex.toLong())
        statement.bindLong(6, _tmpValue.totalChapters.toLong())
        statement.bindDouble(7, _tmpValue.chapterFraction.toDouble())
        statement.bindLong(8, _tmpValue.paragraphIndex.toLong())
        statement.bindDouble(9, _tmpValue.paragraphFraction.toDouble())
        statement.bindText(10, _tmpValue.paragraphFingerprint)
        statement.bindLong(11, _tmpValue.updatedAt)
        statement.bindLong(12, _tmpValue.characterOffset.toLong())
      }
    }
    this.dirtyInsertAdapter = object : EntityInsertAdapter<ReaderDirtyRecord>() {
      // If owner and bookId form the key, a newer marker overwrites the older timestamp. That
      // matters for clearThrough, which deletes only markers stamped at or before its cutoff.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `progress_dirty` (`owner`,`bookId`,`updatedAt`) VALUES (?,?,?)"

      // Binding order matches the three columns named in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: ReaderDirtyRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.bookId)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  /**
   * Inserts or replaces one documents row inside a transaction, so the write lands whole or not at
   * all.
   */
  public override fun document(record: ReaderDocumentRecord): Unit = performBlocking(db, false, true) { _connection ->
    documentInsertAdapter.insert(_connection, record)
  }

  /**
   * Saves only the progress row. A position shows up in a later dirty(owner) batch only if
   * dirty(record) also writes a marker for the same owner and book, because the two tables are
   * written separately.
   */
  public override fun position(record: ReaderPositionRecord): Unit = performBlocking(db, false, true) { _connection ->
    positionInsertAdapter.insert(_connection, record)
  }

  /**
   * Writes the marker alone. dirty(owner) returns it only while a progress row with the same owner
   * and bookId exists; otherwise trimDirty deletes it.
   */
  public override fun dirty(record: ReaderDirtyRecord): Unit = performBlocking(db, false, true) { _connection ->
    dirtyInsertAdapter.insert(_connection, record)
  }

  /**
   * Looks up one document by bookId and returns null when no row matches. Only the first row is
   * read, so at most one record comes back.
   */
  public override fun document(id: Long): ReaderDocumentRecord? {
    val _sql: String = "SELECT * FROM documents WHERE bookId=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // getColumnIndexOrThrow resolves each column by name in the SELECT * result, so the
        // mapping does not depend on the table's column order. It throws if a column is missing.
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _result: ReaderDocumentRecord?
        if (_stmt.step()) {
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // author and etag are the only nullable columns; isNull is checked before getText so
          // that a SQL NULL becomes Kotlin null.
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          // Any nonzero integer reads as pinned: 1 gives true and 0 gives false.
          _tmpPinned = _tmp != 0
          val _tmpCheckedAt: Long
          _tmpCheckedAt = _stmt.getLong(_columnIndexOfCheckedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          _result = ReaderDocumentRecord(_tmpBookId,_tmpWorkId,_tmpVersion,_tmpTitle,_tmpAuthor,_tmpTotalChapters,_tmpFileName,_tmpByteSize,_tmpEtag,_tmpPinned,_tmpCheckedAt,_tmpUsedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or the constructor
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns pinned documents, most recently used first. Rows with usedAt 300, 100 and 200 come
   * back as 300, 200, 100. An empty list means nothing is pinned.
   */
  public override fun offline(): List<ReaderDocumentRecord> {
    val _sql: String = "SELECT * FROM documents WHERE pinned=1 ORDER BY usedAt DESC"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _result: MutableList<ReaderDocumentRecord> = mutableListOf()
        // Each step() moves to the next row and returns false after the last, so a result with no
        // rows gives an empty list.
        while (_stmt.step()) {
          val _item: ReaderDocumentRecord
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpCheckedAt: Long
          _tmpCheckedAt = _stmt.getLong(_columnIndexOfCheckedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          _item = ReaderDocumentRecord(_tmpBookId,_tmpWorkId,_tmpVersion,_tmpTitle,_tmpAuthor,_tmpTotalChapters,_tmpFileName,_tmpByteSize,_tmpEtag,_tmpPinned,_tmpCheckedAt,_tmpUsedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns unpinned documents in ascending usedAt, least recently used first: usedAt 300, 100,
   * 200 come back as 100, 200, 300. The adapter and pin store only 1 or 0, so every document
   * written by them appears in exactly one of offline and cache.
   */
  public override fun cache(): List<ReaderDocumentRecord> {
    val _sql: String = "SELECT * FROM documents WHERE pinned=0 ORDER BY usedAt"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _result: MutableList<ReaderDocumentRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderDocumentRecord
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpCheckedAt: Long
          _tmpCheckedAt = _stmt.getLong(_columnIndexOfCheckedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          _item = ReaderDocumentRecord(_tmpBookId,_tmpWorkId,_tmpVersion,_tmpTitle,_tmpAuthor,_tmpTotalChapters,_tmpFileName,_tmpByteSize,_tmpEtag,_tmpPinned,_tmpCheckedAt,_tmpUsedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the fileName of every documents row, pinned or not. The query has no ORDER BY, so no
   * order is guaranteed. The single selected column is read at index 0.
   */
  public override fun files(): List<String> {
    val _sql: String = "SELECT fileName FROM documents"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Returns the one position for this owner and book, or null when none exists; only the first row
   * of the result is read.
   */
  public override fun position(owner: String, id: Long): ReaderPositionRecord? {
    val _sql: String = "SELECT * FROM progress WHERE owner=? AND bookId=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // owner binds to the first placeholder and id to the second, matching their order in the
        // WHERE clause.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapterIndex")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfChapterFraction: Int = getColumnIndexOrThrow(_stmt, "chapterFraction")
        val _columnIndexOfParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "paragraphIndex")
        val _columnIndexOfParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "paragraphFraction")
        val _columnIndexOfParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "paragraphFingerprint")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "characterOffset")
        val _result: ReaderPositionRecord?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          // The eleven progress columns are rebuilt into a ReaderProgress and wrapped with owner,
          // the reverse of what positionInsertAdapter does when it flattens a record.
          val _tmpValue: ReaderProgress
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpChapterFraction: Float
          // Stored as REAL and read as a double, then narrowed to Float to match the field type.
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfCharacterOffset).toInt()
          _tmpValue = ReaderProgress(_tmpBookId,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,_tmpUpdatedAt,_tmpCharacterOffset)
          _result = ReaderPositionRecord(_tmpOwner,_tmpValue)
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
   * Returns this owner's positions for the listed books. Books with no row are simply absent, so
   * the result can be shorter than ids, and its order is not tied to the order of ids.
   */
  public override fun bookProgress(owner: String, ids: List<Long>): List<ReaderPositionRecord> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The IN list is sized per call: for ids [7, 9], appendPlaceholders adds two placeholders,
    // giving IN (?,?). With an empty list it adds none, and SQLite treats an empty IN list as
    // matching no rows.
    _stringBuilder.append("SELECT * FROM progress WHERE owner=? AND bookId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built before performBlocking, so each call prepares a statement whose text
    // depends on ids.size.
    val _sql: String = _stringBuilder.toString()
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // owner takes index 1 and the ids follow from index 2; for [7, 9], 7 binds at 2 and 9 at
        // 3. A duplicated id binds twice, but each matching row is still returned once.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapterIndex")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfChapterFraction: Int = getColumnIndexOrThrow(_stmt, "chapterFraction")
        val _columnIndexOfParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "paragraphIndex")
        val _columnIndexOfParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "paragraphFraction")
        val _columnIndexOfParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "paragraphFingerprint")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "characterOffset")
        val _result: MutableList<ReaderPositionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ReaderPositionRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpValue: ReaderProgress
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfCharacterOffset).toInt()
          _tmpValue = ReaderProgress(_tmpBookId,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,_tmpUpdatedAt,_tmpCharacterOffset)
          _item_1 = ReaderPositionRecord(_tmpOwner,_tmpValue)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns this owner's positions, each paired with the workId of the book's document. The inner
   * JOIN drops any progress row whose bookId has no documents row, for example after
   * removeDocument.
   */
  public override fun workProgress(owner: String): List<ReaderWorkProgress> {
    // Listing each progress column explicitly fixes their positions, which the loop relies on.
    // Adding or reordering a column here means shifting the indices read below.
    val _sql: String =
        "SELECT p.bookId,p.contentVersion,p.segmentId,p.chapterIndex,p.totalChapters,p.chapterFraction,p.paragraphIndex,p.paragraphFraction,p.paragraphFingerprint,p.updatedAt,p.characterOffset,d.workId FROM progress p JOIN documents d ON p.bookId=d.bookId WHERE p.owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<ReaderWorkProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderWorkProgress
          // Column 11 is d.workId; columns 0..10 are the progress fields in select order.
          val _tmp: Long
          _tmp = _stmt.getLong(11)
          val _tmpValue: ReaderProgress
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(0)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(1)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(2)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(3).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(4).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(5).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(6).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(7).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(8)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(9)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(10).toInt()
          _tmpValue = ReaderProgress(_tmpBookId,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,_tmpUpdatedAt,_tmpCharacterOffset)
          // workId goes first, then the rebuilt progress value.
          _item = ReaderWorkProgress(_tmp,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every position stored for owner, in no set order; an owner with no rows yields an
   * empty list.
   */
  public override fun positions(owner: String): List<ReaderPositionRecord> {
    val _sql: String = "SELECT * FROM progress WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapterIndex")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfChapterFraction: Int = getColumnIndexOrThrow(_stmt, "chapterFraction")
        val _columnIndexOfParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "paragraphIndex")
        val _columnIndexOfParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "paragraphFraction")
        val _columnIndexOfParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "paragraphFingerprint")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "characterOffset")
        val _result: MutableList<ReaderPositionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderPositionRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpValue: ReaderProgress
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfCharacterOffset).toInt()
          _tmpValue = ReaderProgress(_tmpBookId,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,_tmpUpdatedAt,_tmpCharacterOffset)
          _item = ReaderPositionRecord(_tmpOwner,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the bookId of each of owner's positions, read from column 0, without building
   * full records.
   */
  public override fun positionIds(owner: String): List<Long> {
    val _sql: String = "SELECT bookId FROM progress WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest updatedAt among owner's positions, or 0 when the owner has none. For rows
   * with updatedAt 120 and 450 the result is 450. Over no rows, MAX yields NULL, which COALESCE
   * turns into 0.
   */
  public override fun clock(owner: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(updatedAt),0) FROM progress WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        // An aggregate query returns one row even when nothing matches, so the 0L branch only
        // guards a step that yields no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 100 of owner's positions that have a marker in progress_dirty, oldest marker
   * first, with ties broken by bookId. The rows carry the current progress values, not the
   * marker's. The join skips a marker that has no progress row. Once clearThrough removes handled
   * markers, the next call returns the following batch.
   */
  public override fun dirty(owner: String): List<ReaderPositionRecord> {
    // ORDER BY uses the marker's timestamp, d.updatedAt, while the returned updatedAt column comes
    // from progress through p.*.
    val _sql: String =
        "SELECT p.* FROM progress p JOIN progress_dirty d ON p.owner=d.owner AND p.bookId=d.bookId WHERE p.owner=? ORDER BY d.updatedAt,p.bookId LIMIT 100"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // p.* exposes the progress columns under their plain names, so lookups by name work here
        // as they do in positions.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfContentVersion: Int = getColumnIndexOrThrow(_stmt, "contentVersion")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapterIndex")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfChapterFraction: Int = getColumnIndexOrThrow(_stmt, "chapterFraction")
        val _columnIndexOfParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "paragraphIndex")
        val _columnIndexOfParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "paragraphFraction")
        val _columnIndexOfParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "paragraphFingerprint")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "characterOffset")
        val _result: MutableList<ReaderPositionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderPositionRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpValue: ReaderProgress
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfCharacterOffset).toInt()
          _tmpValue = ReaderProgress(_tmpBookId,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,_tmpUpdatedAt,_tmpCharacterOffset)
          _item = ReaderPositionRecord(_tmpOwner,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows that mention a book in both progress and progress_dirty, across all owners. With
   * one progress row under each of two owners plus one marker, the result is 1+1+1 = 3. Zero means
   * neither table mentions the book.
   */
  public override fun references(id: Long): Int {
    val _sql: String = "SELECT (SELECT COUNT(*) FROM progress WHERE bookId=?)+(SELECT COUNT(*) FROM progress_dirty WHERE bookId=?)"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same id fills both placeholders, one for each subquery.
        _stmt.bindLong(1, id)
        _stmt.bindLong(2, id)
        // The outer SELECT has no FROM, so it yields exactly one row, read at column 0.
        _stmt.step()
        _stmt.getLong(0).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the documents row. progress and progress_dirty rows for the book stay, but
   * workProgress no longer returns them because its join needs the document.
   */
  public override fun removeDocument(id: Long): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM documents WHERE bookId=?"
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
   * Updates usedAt for one book, which moves it in the offline and cache orderings. An unknown
   * bookId changes nothing, and nothing is reported back.
   */
  public override fun used(id: Long,
      time: Long): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "UPDATE documents SET usedAt=? WHERE bookId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, time)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the pin flag only when both bookId and version match, and returns how many rows changed.
   * If the stored version differs from the one passed in, nothing changes and the result is 0.
   */
  public override fun pin(
    id: Long,
    version: String,
    value: Boolean,
  ): Int = performBlocking(db, false, true) { _connection ->
    val _sql: String = "UPDATE documents SET pinned=? WHERE bookId=? AND version=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Stored as 1 or 0, the same encoding the document adapter uses, so offline and cache pick
      // up the change.
      val _tmp: Int = if (value) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _argIndex = 3
      _stmt.bindText(_argIndex, version)
      _stmt.step()
      // getTotalChangedRows reads the number of rows changed by the most recent statement on this
      // connection, which is the UPDATE just stepped.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the owner's position for one book. Any marker for it stays in progress_dirty until
   * trimDirty runs, and references keeps counting that marker until then.
   */
  public override fun removePosition(owner: String, id: Long): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM progress WHERE owner=? AND bookId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the owner's marker for one book only if its updatedAt is at or before time. With time
   * 500, a marker at 480 is removed, but one rewritten to 620 in the meantime survives, so a
   * change made after a batch was read stays marked.
   */
  public override fun clearThrough(
    owner: String,
    id: Long,
    time: Long,
  ): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM progress_dirty WHERE owner=? AND bookId=? AND updatedAt<=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _argIndex = 3
      _stmt.bindLong(_argIndex, time)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  // Keeps at most 400 progress rows: the given owner/book first, then the most recently updated.
  public override fun trim(owner: String?, bookId: Long): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM progress WHERE rowid NOT IN (SELECT rowid FROM progress ORDER BY CASE WHEN owner=? AND bookId=? THEN 1 ELSE 0 END DESC,updatedAt DESC,rowid DESC LIMIT 400)"
    // The subquery ranks every progress row. A row matching owner and bookId gets 1 and sorts
    // first; the rest follow by newer updatedAt, with higher rowid breaking ties. Rows outside the
    // top 400 are deleted, so with 402 rows the two lowest-ranked go and the matching row is never
    // among them. All owners share the same 400-row cap.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null owner binds NULL, and owner=NULL is never true in SQL, so no row is favoured and
      // only updatedAt and rowid decide what stays.
      if (owner == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, owner)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, bookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes markers that have no progress row with the same owner and bookId, such as those left
   * by removePosition or trim. The correlated subquery checks each marker against progress.
   */
  public override fun trimDirty(): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM progress_dirty WHERE NOT EXISTS(SELECT 1 FROM progress p WHERE p.owner=progress_dirty.owner AND p.bookId=progress_dirty.bookId)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists no converter classes, because every column here is bound and read with the built-in
   * long, text, double or null accessors.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
