/*
 * Saves and reads a reader's PDF state in SQLite through Room: a per-book position with display
 * options in pdf_positions, and page bookmarks in pdf_bookmarks, with every query scoped by an
 * owner string. Writes pass through two insert adapters that flatten a PdfRecord's nested position
 * and options into prefixed columns and replace any row that clashes. Reads map each row back
 * field by field, turning stored 1/0 integers into booleans and stored doubles into floats. Each
 * blocking method prepares its own statement on the connection that performBlocking hands it and
 * closes that statement in a finally block, so the only state shared between calls is the database
 * and the two adapters set in init. Bookmark and book listings page by keyset with at most 100
 * rows each, and the per-book bookmark list is offered as a Flow that Room re-runs when
 * pdf_bookmarks changes.
 */
package ru.dorvolia.android.data.reading.pdf

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals

/**
 * Implements PdfPositionDao over one RoomDatabase. In every method, performBlocking's first flag
 * marks the call as read-only and the second asks for a transaction, so reads pass (true, false)
 * and writes pass (false, true).
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class PdfPositionDao_Impl(
  __db: RoomDatabase,
) : PdfPositionDao {
  /**
   * Database that every method runs against, through performBlocking or createFlow; it is set once
   * in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole PdfRecord as one pdf_positions row. It is built once in init and reused by put.
   */
  private val __insertAdapterOfPdfRecord: EntityInsertAdapter<PdfRecord>

  /**
   * Writes a whole PdfBookmark as one pdf_bookmarks row. It is built once in init and reused by
   * the single-argument bookmark method.
   */
  private val __insertAdapterOfPdfBookmark: EntityInsertAdapter<PdfBookmark>
  /**
   * Both adapters are anonymous subclasses that live as long as this DAO. Each one pairs an INSERT
   * OR REPLACE text with a bind method whose indices must follow that text's column list.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPdfRecord = object : EntityInsertAdapter<PdfRecord>() {
      // Lists 16 columns, so bind must fill placeholders 1 through 16 in exactly this order. With
      // OR REPLACE, a record whose key or unique constraint matches an existing row overwrites
      // that row instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pdf_positions` (`bookId`,`totalPages`,`owner`,`position_page`,`position_zoom`,`position_x`,`position_y`,`position_savedAt`,`option_fit`,`option_vertical`,`option_autoCrop`,`option_horizontalCrop`,`option_verticalCrop`,`option_stretch`,`option_theme`,`option_invertPage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Flattens the record into the statement. The three top-level fields take slots 1–3,
      // PdfPosition takes slots 4–8 under the position_ prefix, and PdfOptions takes slots 9–16
      // under the option_ prefix.
      protected override fun bind(statement: SQLiteStatement, entity: PdfRecord) {
        statement.bindLong(1, entity.bookId)
        statement.bindLong(2, entity.totalPages.toLong())
        statement.bindText(3, entity.owner)
        // Position fields go into slots 4–8. Page is widened to Long, and zoom, x and y are
        // widened from Float to Double because SQLiteStatement only binds longs and doubles. The
        // get methods narrow them back.
        val _tmpPosition: PdfPosition = entity.position
        statement.bindLong(4, _tmpPosition.page.toLong())
        statement.bindDouble(5, _tmpPosition.zoom.toDouble())
        statement.bindDouble(6, _tmpPosition.x.toDouble())
        statement.bindDouble(7, _tmpPosition.y.toDouble())
        statement.bindLong(8, _tmpPosition.savedAt)
        // Options fields fill slots 9–16. Fit and theme are bound as text with no null branch, so
        // both must be non-null strings.
        val _tmpOptions: PdfOptions = entity.options
        statement.bindText(9, _tmpOptions.fit)
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true, so a stored
        // 5 would also read back as true.
        val _tmp: Int = if (_tmpOptions.vertical) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (_tmpOptions.autoCrop) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // Crop and stretch Floats are widened to Double. A value such as 0.1f comes back as the
        // same Float after the round trip through toFloat.
        statement.bindDouble(12, _tmpOptions.horizontalCrop.toDouble())
        statement.bindDouble(13, _tmpOptions.verticalCrop.toDouble())
        statement.bindDouble(14, _tmpOptions.stretch.toDouble())
        statement.bindText(15, _tmpOptions.theme)
        val _tmp_2: Int = if (_tmpOptions.invertPage) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
      }
    }
    this.__insertAdapterOfPdfBookmark = object : EntityInsertAdapter<PdfBookmark>() {
      // Lists 12 bookmark columns; the bind method below fills placeholders 1–12 in this order. A
      // bookmark that clashes with an existing key replaces that row, so saving the same bookmark
      // again overwrites its note and times.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pdf_bookmarks` (`bookId`,`page`,`zoom`,`x`,`y`,`createdAt`,`note`,`bookTitle`,`workId`,`coverUrl`,`modifiedAt`,`owner`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the bookmark's fields one to one in the column order above. Only coverUrl may be
      // null; every other text field is bound as given.
      protected override fun bind(statement: SQLiteStatement, entity: PdfBookmark) {
        statement.bindLong(1, entity.bookId)
        statement.bindLong(2, entity.page.toLong())
        statement.bindDouble(3, entity.zoom.toDouble())
        statement.bindDouble(4, entity.x.toDouble())
        statement.bindDouble(5, entity.y.toDouble())
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.note)
        statement.bindText(8, entity.bookTitle)
        statement.bindLong(9, entity.workId)
        // coverUrl is the only nullable field in the bookmark, so it is bound as SQL NULL when
        // absent. The readers use isNull to turn that back into a Kotlin null.
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCoverUrl)
        }
        statement.bindLong(11, entity.modifiedAt)
        statement.bindText(12, entity.owner)
      }
    }
  }

  /**
   * Inserts or replaces one position row inside a write transaction. It blocks the calling thread
   * until the insert finishes.
   */
  public override fun put(record: PdfRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPdfRecord.insert(_connection, record)
  }

  /**
   * Inserts or replaces one bookmark row, blocking until done. Because bookmarks returns a Flow
   * over pdf_bookmarks, a change here makes Room re-run that query.
   */
  public override fun bookmark(value: PdfBookmark): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPdfBookmark.insert(_connection, value)
  }

  /**
   * Loads the position row for one book and owner, or null when there is none. Only the first
   * matching row is read.
   */
  public override fun get(id: Long, owner: String): PdfRecord? {
    val _sql: String = "SELECT * FROM pdf_positions WHERE owner=? AND bookId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are 1-based and follow the SQL text: owner goes in slot 1 and bookId in
        // slot 2, even though the parameter list has id first.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name once, before any row is read.
        // getColumnIndexOrThrow throws if the table lacks a column, such as a renamed option_
        // field.
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfTotalPages: Int = getColumnIndexOrThrow(_stmt, "totalPages")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "position_page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "position_zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "position_x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "position_y")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "position_savedAt")
        val _columnIndexOfFit: Int = getColumnIndexOrThrow(_stmt, "option_fit")
        val _columnIndexOfVertical: Int = getColumnIndexOrThrow(_stmt, "option_vertical")
        val _columnIndexOfAutoCrop: Int = getColumnIndexOrThrow(_stmt, "option_autoCrop")
        val _columnIndexOfHorizontalCrop: Int = getColumnIndexOrThrow(_stmt, "option_horizontalCrop")
        val _columnIndexOfVerticalCrop: Int = getColumnIndexOrThrow(_stmt, "option_verticalCrop")
        val _columnIndexOfStretch: Int = getColumnIndexOrThrow(_stmt, "option_stretch")
        val _columnIndexOfTheme: Int = getColumnIndexOrThrow(_stmt, "option_theme")
        val _columnIndexOfInvertPage: Int = getColumnIndexOrThrow(_stmt, "option_invertPage")
        // Steps at most once; a false step means no row matched, and the result is then null.
        val _result: PdfRecord?
        if (_stmt.step()) {
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpTotalPages: Int
          // Integer columns are read as Long and narrowed with toInt, so a value outside the Int
          // range would wrap instead of failing.
          _tmpTotalPages = _stmt.getLong(_columnIndexOfTotalPages).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: PdfPosition
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          // PdfPosition is assembled from the five position_ columns in constructor order: page,
          // zoom, x, y, savedAt.
          _tmpPosition = PdfPosition(_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpSavedAt)
          val _tmpOptions: PdfOptions
          val _tmpFit: String
          _tmpFit = _stmt.getText(_columnIndexOfFit)
          val _tmpVertical: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVertical).toInt()
          // Any nonzero stored value reads as true, and only 0 reads as false.
          _tmpVertical = _tmp != 0
          val _tmpAutoCrop: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoCrop).toInt()
          _tmpAutoCrop = _tmp_1 != 0
          val _tmpHorizontalCrop: Float
          _tmpHorizontalCrop = _stmt.getDouble(_columnIndexOfHorizontalCrop).toFloat()
          val _tmpVerticalCrop: Float
          _tmpVerticalCrop = _stmt.getDouble(_columnIndexOfVerticalCrop).toFloat()
          val _tmpStretch: Float
          _tmpStretch = _stmt.getDouble(_columnIndexOfStretch).toFloat()
          val _tmpTheme: String
          _tmpTheme = _stmt.getText(_columnIndexOfTheme)
          val _tmpInvertPage: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfInvertPage).toInt()
          _tmpInvertPage = _tmp_2 != 0
          // PdfOptions takes its eight values in declaration order, which matches slots 9–16 of
          // the insert.
          _tmpOptions = PdfOptions(_tmpFit,_tmpVertical,_tmpAutoCrop,_tmpHorizontalCrop,_tmpVerticalCrop,_tmpStretch,_tmpTheme,_tmpInvertPage)
          // PdfRecord's constructor order is bookId, position, options, totalPages, owner, which
          // differs from the column order used by the insert.
          _result = PdfRecord(_tmpBookId,_tmpPosition,_tmpOptions,_tmpTotalPages,_tmpOwner)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the position rows of several books for one owner. The result holds one entry per stored
   * row that matches and can be shorter than ids.
   */
  public override fun get(ids: List<Long>, owner: String): List<PdfRecord> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM pdf_positions WHERE owner=? AND bookId IN (")
    val _inputSize: Int = ids.size
    // Adds one "?" per id, separated by commas; for ids [4, 9] the text ends "IN (?,?)". An empty
    // list yields "IN ()", which SQLite treats as matching nothing, so the result is an empty
    // list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // Ids fill slots 2, 3 and onward in list order, after owner in slot 1. Listing the same id
        // twice still returns that row only once.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfTotalPages: Int = getColumnIndexOrThrow(_stmt, "totalPages")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "position_page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "position_zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "position_x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "position_y")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "position_savedAt")
        val _columnIndexOfFit: Int = getColumnIndexOrThrow(_stmt, "option_fit")
        val _columnIndexOfVertical: Int = getColumnIndexOrThrow(_stmt, "option_vertical")
        val _columnIndexOfAutoCrop: Int = getColumnIndexOrThrow(_stmt, "option_autoCrop")
        val _columnIndexOfHorizontalCrop: Int = getColumnIndexOrThrow(_stmt, "option_horizontalCrop")
        val _columnIndexOfVerticalCrop: Int = getColumnIndexOrThrow(_stmt, "option_verticalCrop")
        val _columnIndexOfStretch: Int = getColumnIndexOrThrow(_stmt, "option_stretch")
        val _columnIndexOfTheme: Int = getColumnIndexOrThrow(_stmt, "option_theme")
        val _columnIndexOfInvertPage: Int = getColumnIndexOrThrow(_stmt, "option_invertPage")
        // Rows come back in whatever order SQLite picks, because the query has no ORDER BY, so
        // callers must not rely on the result following ids.
        val _result: MutableList<PdfRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: PdfRecord
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpTotalPages: Int
          _tmpTotalPages = _stmt.getLong(_columnIndexOfTotalPages).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: PdfPosition
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _tmpPosition = PdfPosition(_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpSavedAt)
          val _tmpOptions: PdfOptions
          val _tmpFit: String
          _tmpFit = _stmt.getText(_columnIndexOfFit)
          val _tmpVertical: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVertical).toInt()
          _tmpVertical = _tmp != 0
          val _tmpAutoCrop: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoCrop).toInt()
          _tmpAutoCrop = _tmp_1 != 0
          val _tmpHorizontalCrop: Float
          _tmpHorizontalCrop = _stmt.getDouble(_columnIndexOfHorizontalCrop).toFloat()
          val _tmpVerticalCrop: Float
          _tmpVerticalCrop = _stmt.getDouble(_columnIndexOfVerticalCrop).toFloat()
          val _tmpStretch: Float
          _tmpStretch = _stmt.getDouble(_columnIndexOfStretch).toFloat()
          val _tmpTheme: String
          _tmpTheme = _stmt.getText(_columnIndexOfTheme)
          val _tmpInvertPage: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfInvertPage).toInt()
          _tmpInvertPage = _tmp_2 != 0
          _tmpOptions = PdfOptions(_tmpFit,_tmpVertical,_tmpAutoCrop,_tmpHorizontalCrop,_tmpVerticalCrop,_tmpStretch,_tmpTheme,_tmpInvertPage)
          _item_1 = PdfRecord(_tmpBookId,_tmpPosition,_tmpOptions,_tmpTotalPages,_tmpOwner)
          _result.add(_item_1)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every saved position of one owner with no limit or ordering; an owner with no rows
   * gets an empty list.
   */
  public override fun positions(owner: String): List<PdfRecord> {
    val _sql: String = "SELECT * FROM pdf_positions WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfTotalPages: Int = getColumnIndexOrThrow(_stmt, "totalPages")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "position_page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "position_zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "position_x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "position_y")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "position_savedAt")
        val _columnIndexOfFit: Int = getColumnIndexOrThrow(_stmt, "option_fit")
        val _columnIndexOfVertical: Int = getColumnIndexOrThrow(_stmt, "option_vertical")
        val _columnIndexOfAutoCrop: Int = getColumnIndexOrThrow(_stmt, "option_autoCrop")
        val _columnIndexOfHorizontalCrop: Int = getColumnIndexOrThrow(_stmt, "option_horizontalCrop")
        val _columnIndexOfVerticalCrop: Int = getColumnIndexOrThrow(_stmt, "option_verticalCrop")
        val _columnIndexOfStretch: Int = getColumnIndexOrThrow(_stmt, "option_stretch")
        val _columnIndexOfTheme: Int = getColumnIndexOrThrow(_stmt, "option_theme")
        val _columnIndexOfInvertPage: Int = getColumnIndexOrThrow(_stmt, "option_invertPage")
        val _result: MutableList<PdfRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PdfRecord
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpTotalPages: Int
          _tmpTotalPages = _stmt.getLong(_columnIndexOfTotalPages).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: PdfPosition
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _tmpPosition = PdfPosition(_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpSavedAt)
          val _tmpOptions: PdfOptions
          val _tmpFit: String
          _tmpFit = _stmt.getText(_columnIndexOfFit)
          val _tmpVertical: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVertical).toInt()
          _tmpVertical = _tmp != 0
          val _tmpAutoCrop: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutoCrop).toInt()
          _tmpAutoCrop = _tmp_1 != 0
          val _tmpHorizontalCrop: Float
          _tmpHorizontalCrop = _stmt.getDouble(_columnIndexOfHorizontalCrop).toFloat()
          val _tmpVerticalCrop: Float
          _tmpVerticalCrop = _stmt.getDouble(_columnIndexOfVerticalCrop).toFloat()
          val _tmpStretch: Float
          _tmpStretch = _stmt.getDouble(_columnIndexOfStretch).toFloat()
          val _tmpTheme: String
          _tmpTheme = _stmt.getText(_columnIndexOfTheme)
          val _tmpInvertPage: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfInvertPage).toInt()
          _tmpInvertPage = _tmp_2 != 0
          _tmpOptions = PdfOptions(_tmpFit,_tmpVertical,_tmpAutoCrop,_tmpHorizontalCrop,_tmpVerticalCrop,_tmpStretch,_tmpTheme,_tmpInvertPage)
          _item = PdfRecord(_tmpBookId,_tmpPosition,_tmpOptions,_tmpTotalPages,_tmpOwner)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one book's bookmarks for an owner, sorted by ascending page. A new list is emitted
   * each time Room sees pdf_bookmarks change, not only when this book's rows change.
   */
  public override fun bookmarks(id: Long, owner: String): Flow<List<PdfBookmark>> {
    val _sql: String = "SELECT * FROM pdf_bookmarks WHERE owner=? AND bookId=? ORDER BY page"
    // The false flag means the query runs outside a transaction, and the table array names
    // pdf_bookmarks as the table whose invalidation triggers a re-run.
    return createFlow(__db, false, arrayOf("pdf_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _result: MutableList<PdfBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: PdfBookmark
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          // A NULL coverUrl maps to a Kotlin null; note, bookTitle and owner are read with getText
          // and no null check.
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          _item =
              PdfBookmark(_tmpBookId,_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpCreatedAt,_tmpNote,_tmpBookTitle,_tmpWorkId,_tmpCoverUrl,_tmpModifiedAt,_tmpOwner)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the bookmark for one owner, book and page, or null when there is none. Binding order
   * is owner, id, page, matching the SQL rather than the parameter list.
   */
  public override fun bookmark(
    id: Long,
    page: Int,
    owner: String,
  ): PdfBookmark? {
    val _sql: String = "SELECT * FROM pdf_bookmarks WHERE owner=? AND bookId=? AND page=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, page.toLong())
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        // A single step is enough; when more than one row matches, only the first is returned.
        val _result: PdfBookmark?
        if (_stmt.step()) {
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          _result =
              PdfBookmark(_tmpBookId,_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpCreatedAt,_tmpNote,_tmpBookTitle,_tmpWorkId,_tmpCoverUrl,_tmpModifiedAt,_tmpOwner)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 100 bookmarks of an owner, newest first by createdAt, then bookId, then page,
   * all descending. A null id covers every book. The three after* values form the cursor and
   * should be the createdAt, bookId and page of the last row from the previous call.
   */
  public override fun bookmarkPage(
    id: Long?,
    afterTime: Long?,
    afterId: Long?,
    afterPage: Int?,
    owner: String,
  ): List<PdfBookmark> {
    // Each "? IS NULL OR …" pair switches its filter off when given null. With cursor (1000, 7,
    // 3), the query keeps rows with createdAt below 1000, or at 1000 with bookId below 7, or at
    // 1000 with book 7 and page below 3. That is exactly the set of rows after the cursor in the
    // descending order.
    val _sql: String = "SELECT * FROM pdf_bookmarks WHERE owner=? AND (? IS NULL OR bookId=?)" +
            " AND (? IS NULL OR createdAt<? OR (createdAt=? AND (bookId<? OR (bookId=? AND page<?))))" +
            " ORDER BY createdAt DESC,bookId DESC,page DESC LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The id value appears twice in the SQL, so it is bound to slots 2 and 3, both as NULL or
        // both as the same number.
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _argIndex = 3
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _argIndex = 4
        // afterTime fills slots 4, 5 and 6, for the IS NULL test and the two createdAt
        // comparisons. If afterTime is set but afterId is null, the bookId comparisons involve
        // NULL and are never true, so only strictly older rows come back.
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 5
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 6
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 7
        // afterId fills slots 7 and 8 for its two bookId comparisons, and afterPage fills slot 9
        // below.
        if (afterId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterId)
        }
        _argIndex = 8
        if (afterId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterId)
        }
        _argIndex = 9
        if (afterPage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterPage.toLong())
        }
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfZoom: Int = getColumnIndexOrThrow(_stmt, "zoom")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        // The list holds at most 100 rows because of the LIMIT. A full page of 100 is the caller's
        // sign that another call with the last row as cursor may return more.
        val _result: MutableList<PdfBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: PdfBookmark
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpZoom: Float
          _tmpZoom = _stmt.getDouble(_columnIndexOfZoom).toFloat()
          val _tmpX: Float
          _tmpX = _stmt.getDouble(_columnIndexOfX).toFloat()
          val _tmpY: Float
          _tmpY = _stmt.getDouble(_columnIndexOfY).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          _item =
              PdfBookmark(_tmpBookId,_tmpPage,_tmpZoom,_tmpX,_tmpY,_tmpCreatedAt,_tmpNote,_tmpBookTitle,_tmpWorkId,_tmpCoverUrl,_tmpModifiedAt,_tmpOwner)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups an owner's bookmarks into one summary per book, newest first by last modification and
   * then by bookId descending, at most 100 per call. A null id covers every book. afterTime and
   * afterId are the updatedAt and id of the last book from the previous call.
   */
  public override fun booksPage(
    id: Long?,
    afterTime: Long?,
    afterId: Long?,
    owner: String,
  ): List<ReaderAnnotationBook> {
    // Per book, MAX picks the largest workId, the lexicographically largest title and the largest
    // coverUrl, ignoring NULL covers, and COUNT gives the number of bookmarks. Author is always
    // NULL and quotes always 0. With cursor (500, 12), the query keeps books whose latest
    // modifiedAt is below 500, or equal to 500 with bookId below 12.
    val _sql: String = "SELECT bookId,MAX(workId) AS workId,MAX(bookTitle) AS title," +
            "NULL AS author,MAX(coverUrl) AS coverUrl,COUNT(*) AS bookmarks,0 AS quotes," +
            "MAX(modifiedAt) AS updatedAt FROM pdf_bookmarks WHERE owner=? GROUP BY bookId" +
            " HAVING (? IS NULL OR bookId=?) AND (? IS NULL OR MAX(modifiedAt)<? OR" +
            " (MAX(modifiedAt)=? AND bookId<?)) ORDER BY updatedAt DESC,bookId DESC LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // Slots 2 and 3 carry id, slots 4–6 carry afterTime, and slot 7 carries afterId, the same
        // pattern bookmarkPage uses minus the page slot.
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _argIndex = 3
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _argIndex = 4
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 5
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 6
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 7
        if (afterId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterId)
        }
        // Columns are read by position, 0 to 7 in SELECT order, not by name. Reordering or
        // inserting a selected column would shift every index below.
        val _result: MutableList<ReaderAnnotationBook> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderAnnotationBook
          val _tmpId: Long
          _tmpId = _stmt.getLong(0)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          // Author is selected as a constant NULL, so this branch always yields null, but the
          // nullable read keeps the mapping valid if the SELECT changes.
          val _tmpAuthor: String?
          if (_stmt.isNull(3)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(3)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(4)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(4)
          }
          val _tmpBookmarks: Int
          // COUNT(*) is at least 1 for any group, since a book only appears here if it has a
          // bookmark. Quotes is read from the constant 0.
          _tmpBookmarks = _stmt.getLong(5).toInt()
          val _tmpQuotes: Int
          _tmpQuotes = _stmt.getLong(6).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(7)
          _item =
              ReaderAnnotationBook(_tmpId,_tmpWorkId,_tmpTitle,_tmpAuthor,_tmpCoverUrl,_tmpBookmarks,_tmpQuotes,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts an owner's distinct bookmarked books and all their bookmarks; quotes is always 0.
   */
  public override fun totals(owner: String): ReaderAnnotationTotals {
    val _sql: String = "SELECT COUNT(DISTINCT bookId) AS books,COUNT(*) AS bookmarks,0 AS quotes" +
            " FROM pdf_bookmarks WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: ReaderAnnotationTotals
        // An aggregate with no GROUP BY returns exactly one row even when nothing matches, so an
        // owner with no bookmarks gets totals of 0, 0, 0 rather than the error branch.
        if (_stmt.step()) {
          val _tmpBooks: Int
          _tmpBooks = _stmt.getLong(0).toInt()
          val _tmpBookmarks: Int
          _tmpBookmarks = _stmt.getLong(1).toInt()
          val _tmpQuotes: Int
          _tmpQuotes = _stmt.getLong(2).toInt()
          // The three counts come from positions 0, 1 and 2, in SELECT order.
          _result = ReaderAnnotationTotals(_tmpBooks,_tmpBookmarks,_tmpQuotes)
        } else {
          // Throws IllegalStateException if no row comes back, so the declared non-null return
          // type always holds.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'ru.dorvolia.android.`data`.reading.ReaderAnnotationTotals'.")
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each bookId that has at least one bookmark for the owner, once each and in no set
   * order.
   */
  public override fun bookmarkedBooks(owner: String): List<Long> {
    val _sql: String = "SELECT DISTINCT bookId FROM pdf_bookmarks WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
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
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every saved position of one owner inside a write transaction; other owners' rows are
   * untouched.
   */
  public override fun clearPositions(owner: String) {
    val _sql: String = "DELETE FROM pdf_positions WHERE owner=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // One step runs the DELETE to completion; the method does not read back a count, so
        // nothing tells the caller whether any row was removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one book's position for one owner; a missing row is not an error.
   */
  public override fun removePosition(owner: String, id: Long) {
    val _sql: String = "DELETE FROM pdf_positions WHERE owner=? AND bookId=?"
    performBlocking(__db, false, true) { _connection ->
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
  }

  /**
   * Caps pdf_positions at the 128 most recently saved rows and deletes all others. Neither the
   * outer DELETE nor the subquery filters on owner, so the cap counts rows of every owner
   * together.
   */
  public override fun trim() {
    // Rows are ranked by position_savedAt descending, with ties broken by the higher bookId. With
    // 130 rows, the two oldest are deleted; with 128 or fewer, nothing changes. Because it tests
    // bookId only, a bookId kept for one owner also keeps that book's rows for other owners.
    val _sql: String = "DELETE FROM pdf_positions WHERE bookId NOT IN (" +
            "SELECT bookId FROM pdf_positions ORDER BY position_savedAt DESC," +
            "bookId DESC LIMIT 128)"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the bookmark at one page of one book for one owner; nothing happens if none exists.
   */
  public override fun removeBookmark(
    id: Long,
    page: Int,
    owner: String,
  ) {
    val _sql: String = "DELETE FROM pdf_bookmarks WHERE owner=? AND bookId=? AND page=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, page.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes an owner's bookmarks for one book, or for all books when id is null, and returns how
   * many rows were removed.
   */
  public override fun clearBookmarks(id: Long?, owner: String): Int {
    val _sql: String = "DELETE FROM pdf_bookmarks WHERE owner=? AND (? IS NULL OR bookId=?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // id fills both slot 2, for the IS NULL test, and slot 3, for the bookId match.
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _argIndex = 3
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, id)
        }
        _stmt.step()
        // Reads the count of rows changed by the DELETE just stepped on this same connection,
        // which becomes the method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the note of one bookmark and stamps modifiedAt with the caller's time. It returns 1
   * when the bookmark exists and 0 when no row matched.
   */
  public override fun editBookmark(
    id: Long,
    page: Int,
    note: String,
    time: Long,
    owner: String,
  ): Int {
    val _sql: String = "UPDATE pdf_bookmarks SET note=?,modifiedAt=? WHERE owner=? AND bookId=?" +
            " AND page=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SET values come first, note in slot 1 and time in slot 2, followed by owner, id and
        // page for the WHERE clause.
        _stmt.bindText(_argIndex, note)
        _argIndex = 2
        _stmt.bindLong(_argIndex, time)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, page.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Copies a book's title, workId and cover onto every bookmark of that book for one owner, and
   * returns how many rows changed. Rows that already hold these values are skipped and not
   * counted.
   */
  public override fun updateBook(
    id: Long,
    title: String,
    workId: Long,
    cover: String?,
    owner: String,
  ): Int {
    // A workId of 0 or below keeps each row's stored workId, and a null cover keeps the stored
    // coverUrl. The WHERE clause only touches rows that would change: with stored ("A", 5, NULL)
    // and a call of ("A", 0, null), nothing differs and the method returns 0, while a call of
    // ("A", 0, "c.png") updates the row because its cover is NULL.
    val _sql: String = "UPDATE pdf_bookmarks SET bookTitle=?,workId=CASE WHEN ?>0 THEN ? ELSE" +
            " workId END,coverUrl=COALESCE(?,coverUrl) WHERE owner=? AND bookId=? AND" +
            " (bookTitle!=? OR (?>0 AND workId!=?) OR (? IS NOT NULL AND (coverUrl IS NULL OR" +
            " coverUrl!=?)))"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Eleven slots in SQL order: title, workId twice for the CASE, cover for COALESCE, then
        // owner and id, then title, workId twice and cover twice for the change test.
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, workId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, workId)
        _argIndex = 4
        // Binding NULL here makes COALESCE fall back to the stored coverUrl, and in slots 10 and
        // 11 it turns the cover part of the change test off.
        if (cover == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cover)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, owner)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _argIndex = 7
        _stmt.bindText(_argIndex, title)
        _argIndex = 8
        _stmt.bindLong(_argIndex, workId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, workId)
        _argIndex = 10
        if (cover == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cover)
        }
        _argIndex = 11
        if (cover == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cover)
        }
        _stmt.step()
        // Returns the number of rows the UPDATE changed. Rows skipped by the WHERE clause do not
        // count, so 0 means nothing needed to change or the book has no bookmarks for this owner.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converter classes this DAO needs. None are needed, because every column maps
   * straight to a text, integer or floating-point value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
