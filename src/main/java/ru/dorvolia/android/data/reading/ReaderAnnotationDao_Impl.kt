/*
 * Stores reader annotations and per-book cover links in SQLite through Room, and reads them back.
 * Each method follows one path: performSuspending lends a connection, the method prepares its SQL,
 * binds arguments by position, steps the statement, maps the columns into ReaderAnnotationEntity,
 * ReaderAnnotationRow, ReaderAnnotationBook or ReaderAnnotationTotals, and closes the statement in
 * a finally block. Writes run in a transaction, and reads run read-only. The annotations and
 * annotation_covers tables are linked by book_id, and on reads a cover from annotation_covers
 * takes precedence over the annotation's own cover_url. Deleting annotations leaves their cover
 * rows in place until removeOrphanCovers is called.
 */
package ru.dorvolia.android.data.reading

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements ReaderAnnotationDao on top of one RoomDatabase. Every query that takes an owner
 * argument puts it in its WHERE clause, so an id or identity that belongs to another owner behaves
 * as if it were absent. The two insert methods and removeOrphanCovers take no owner. The inserts
 * write the owner carried in the value, and the orphan sweep looks across all owners.
 */
public class ReaderAnnotationDao_Impl(
  private val __db: RoomDatabase,
) : ReaderAnnotationDao {
  /**
   * Built once for each DAO instance and reused by insert. Its SQL column list and the positions
   * used in bind must stay in the same order, because binding is purely by index.
   */
  private val __insertAdapterOfReaderAnnotationEntity: EntityInsertAdapter<ReaderAnnotationEntity> =
      object : EntityInsertAdapter<ReaderAnnotationEntity>() {
    // OR ABORT makes a row that breaks a table constraint fail the statement, and the insert then
    // throws instead of overwriting an existing annotation. There are 38 columns and 38
    // placeholders. Positions 22 to 32 flatten the embedded position with a position_ prefix, and
    // positions 33 to 38 flatten the two quote anchors with quote_start_ and quote_end_ prefixes.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `annotations` (`id`,`identity`,`kind`,`book_id`,`work_id`,`title`,`author`,`chapter`,`text`,`created_at`,`cover_url`,`quote_exact`,`quote_prefix`,`quote_suffix`,`color_key`,`note`,`book_fraction`,`modified_at`,`page_number`,`page_count`,`owner`,`position_bookId`,`position_contentVersion`,`position_segmentId`,`position_chapterIndex`,`position_totalChapters`,`position_chapterFraction`,`position_paragraphIndex`,`position_paragraphFraction`,`position_paragraphFingerprint`,`position_updatedAt`,`position_characterOffset`,`quote_start_segmentId`,`quote_start_paragraphIndex`,`quote_start_characterOffset`,`quote_end_segmentId`,`quote_end_paragraphIndex`,`quote_end_characterOffset`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Fills placeholders 1 to 38 in the order of the column list above. Non-null fields are bound
    // directly. Each nullable field gets an explicit bindNull, so the column holds SQL NULL and
    // the readers' isNull checks give back Kotlin null.
    protected override fun bind(statement: SQLiteStatement, entity: ReaderAnnotationEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.identity)
      statement.bindText(3, entity.kind)
      statement.bindLong(4, entity.bookId)
      statement.bindLong(5, entity.workId)
      statement.bindText(6, entity.title)
      // A null author is stored as NULL, not as empty text, so it reads back as null and not as an
      // empty string. The same pattern repeats for every nullable text and number column below.
      val _tmpAuthor: String? = entity.author
      if (_tmpAuthor == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpAuthor)
      }
      statement.bindText(8, entity.chapter)
      statement.bindText(9, entity.text)
      statement.bindLong(10, entity.createdAt)
      val _tmpCoverUrl: String? = entity.coverUrl
      if (_tmpCoverUrl == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpCoverUrl)
      }
      val _tmpQuoteExact: String? = entity.quoteExact
      if (_tmpQuoteExact == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpQuoteExact)
      }
      val _tmpQuotePrefix: String? = entity.quotePrefix
      if (_tmpQuotePrefix == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpQuotePrefix)
      }
      val _tmpQuoteSuffix: String? = entity.quoteSuffix
      if (_tmpQuoteSuffix == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpQuoteSuffix)
      }
      val _tmpColorKey: String? = entity.colorKey
      if (_tmpColorKey == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpColorKey)
      }
      statement.bindText(16, entity.note)
      // Floats are widened to double because SQLite stores REAL values. The readers narrow them
      // back with toFloat, so 0.25f is written as 0.25 and read back as 0.25f.
      val _tmpBookFraction: Float? = entity.bookFraction
      if (_tmpBookFraction == null) {
        statement.bindNull(17)
      } else {
        statement.bindDouble(17, _tmpBookFraction.toDouble())
      }
      statement.bindLong(18, entity.modifiedAt)
      // Int values are bound through bindLong. On read they are narrowed with toInt, so a stored
      // page number of 12 comes back as 12.
      val _tmpPageNumber: Int? = entity.pageNumber
      if (_tmpPageNumber == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpPageNumber.toLong())
      }
      val _tmpPageCount: Int? = entity.pageCount
      if (_tmpPageCount == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpPageCount.toLong())
      }
      statement.bindText(21, entity.owner)
      // The position is non-nullable, so its eleven fields are always written to columns 22 to 32
      // with no null branch. Every reader below rebuilds a ReaderProgress unconditionally from
      // those columns.
      val _tmpPosition: ReaderProgress = entity.position
      statement.bindLong(22, _tmpPosition.bookId)
      statement.bindText(23, _tmpPosition.contentVersion)
      statement.bindText(24, _tmpPosition.segmentId)
      statement.bindLong(25, _tmpPosition.chapterIndex.toLong())
      statement.bindLong(26, _tmpPosition.totalChapters.toLong())
      statement.bindDouble(27, _tmpPosition.chapterFraction.toDouble())
      statement.bindLong(28, _tmpPosition.paragraphIndex.toLong())
      statement.bindDouble(29, _tmpPosition.paragraphFraction.toDouble())
      statement.bindText(30, _tmpPosition.paragraphFingerprint)
      statement.bindLong(31, _tmpPosition.updatedAt)
      statement.bindLong(32, _tmpPosition.characterOffset.toLong())
      // When there is no start anchor, all three of its columns are set to NULL. The readers treat
      // an anchor as absent only when all three are NULL, so writing null here is what makes
      // quoteStart read back as null. An anchor ("s1", 4, 12) is written as exactly those three
      // values.
      val _tmpQuoteStart: ReaderQuoteAnchor? = entity.quoteStart
      if (_tmpQuoteStart != null) {
        statement.bindText(33, _tmpQuoteStart.segmentId)
        statement.bindLong(34, _tmpQuoteStart.paragraphIndex.toLong())
        statement.bindLong(35, _tmpQuoteStart.characterOffset.toLong())
      } else {
        statement.bindNull(33)
        statement.bindNull(34)
        statement.bindNull(35)
      }
      // The end anchor follows the same rule at positions 36 to 38. The start and end anchors are
      // independent, so an annotation may have either one, both or neither.
      val _tmpQuoteEnd: ReaderQuoteAnchor? = entity.quoteEnd
      if (_tmpQuoteEnd != null) {
        statement.bindText(36, _tmpQuoteEnd.segmentId)
        statement.bindLong(37, _tmpQuoteEnd.paragraphIndex.toLong())
        statement.bindLong(38, _tmpQuoteEnd.characterOffset.toLong())
      } else {
        statement.bindNull(36)
        statement.bindNull(37)
        statement.bindNull(38)
      }
    }
  }

  /**
   * Used only by cover. It writes one book_id to cover_url pair into annotation_covers, and the
   * read queries join that table to choose the displayed cover.
   */
  private val __insertAdapterOfReaderAnnotationCover: EntityInsertAdapter<ReaderAnnotationCover> =
      object : EntityInsertAdapter<ReaderAnnotationCover>() {
    // OR REPLACE handles a new row that conflicts with an existing one on a unique or primary key
    // by deleting the old row and inserting the new one. The call does not fail in that case,
    // which differs from the annotation insert above.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `annotation_covers` (`book_id`,`cover_url`) VALUES (?,?)"

    // coverUrl is bound with bindText and has no null branch. book_id takes position 1 and
    // cover_url takes position 2, matching the column list.
    protected override fun bind(statement: SQLiteStatement, entity: ReaderAnnotationCover) {
      statement.bindLong(1, entity.bookId)
      statement.bindText(2, entity.coverUrl)
    }
  }

  /**
   * Runs as a writable transaction, since performSuspending receives false for read-only and true
   * for in-transaction. A constraint failure from OR ABORT surfaces as an exception thrown from
   * this suspend call.
   */
  public override suspend fun insert(`value`: ReaderAnnotationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReaderAnnotationEntity.insert(_connection, value)
  }

  /**
   * Records or replaces the cover for a book. After this call, get, page and booksPage report this
   * URL for every annotation of that book in place of each annotation's own cover_url.
   */
  public override suspend fun cover(`value`: ReaderAnnotationCover): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReaderAnnotationCover.insert(_connection, value)
  }

  /**
   * Returns one annotation by id together with its resolved cover. It returns null when no row
   * matches, and that includes an id that exists under a different owner.
   */
  public override suspend fun `get`(id: String, owner: String): ReaderAnnotationRow? {
    // The LEFT JOIN keeps the annotation even when annotation_covers has no row for its book, and
    // in that case c.cover_url is NULL. COALESCE then picks the first non-null value. With a cover
    // row of "x" and an annotation cover of "y" the result is "x". With no cover row the result is
    // "y", and with neither it is null.
    val _sql: String = """
        SELECT a.*, COALESCE(c.cover_url,a.cover_url) AS resolved_cover FROM annotations a
        LEFT JOIN annotation_covers c ON c.book_id=a.book_id WHERE a.id=? AND a.owner=?
    """.trimIndent()
    // Read-only, with no transaction: the flags are true for read-only and false for
    // in-transaction. The lambda's last expression becomes the method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement on every path, including a throw from
      // getColumnIndexOrThrow or from a read.
      try {
        // Arguments are bound by their 1-based position in the SQL: id fills the a.id placeholder
        // and owner fills the a.owner placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        // Each column index is looked up by name once, before any row is read. A column missing
        // from the result, for example after a rename in the table, throws here rather than
        // returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "work_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // This is the annotation's own cover_url, which is kept unchanged in the entity. The
        // joined value is read separately through the resolved_cover alias at the end.
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfQuoteExact: Int = getColumnIndexOrThrow(_stmt, "quote_exact")
        val _columnIndexOfQuotePrefix: Int = getColumnIndexOrThrow(_stmt, "quote_prefix")
        val _columnIndexOfQuoteSuffix: Int = getColumnIndexOrThrow(_stmt, "quote_suffix")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "color_key")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookFraction: Int = getColumnIndexOrThrow(_stmt, "book_fraction")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "page_number")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPositionBookId: Int = getColumnIndexOrThrow(_stmt, "position_bookId")
        val _columnIndexOfPositionContentVersion: Int = getColumnIndexOrThrow(_stmt, "position_contentVersion")
        val _columnIndexOfPositionSegmentId: Int = getColumnIndexOrThrow(_stmt, "position_segmentId")
        val _columnIndexOfPositionChapterIndex: Int = getColumnIndexOrThrow(_stmt, "position_chapterIndex")
        val _columnIndexOfPositionTotalChapters: Int = getColumnIndexOrThrow(_stmt, "position_totalChapters")
        val _columnIndexOfPositionChapterFraction: Int = getColumnIndexOrThrow(_stmt, "position_chapterFraction")
        val _columnIndexOfPositionParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "position_paragraphIndex")
        val _columnIndexOfPositionParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFraction")
        val _columnIndexOfPositionParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFingerprint")
        val _columnIndexOfPositionUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "position_updatedAt")
        val _columnIndexOfPositionCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "position_characterOffset")
        val _columnIndexOfQuoteStartSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_start_segmentId")
        val _columnIndexOfQuoteStartParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_start_paragraphIndex")
        val _columnIndexOfQuoteStartCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_start_characterOffset")
        val _columnIndexOfQuoteEndSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_end_segmentId")
        val _columnIndexOfQuoteEndParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_end_paragraphIndex")
        val _columnIndexOfQuoteEndCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_end_characterOffset")
        // resolved_cover is the alias from the COALESCE in the SELECT, and it becomes the second
        // field of ReaderAnnotationRow.
        val _columnIndexOfResolvedCover: Int = getColumnIndexOrThrow(_stmt, "resolved_cover")
        val _result: ReaderAnnotationRow?
        if (_stmt.step()) {
          val _tmpEntity: ReaderAnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpQuoteExact: String?
          if (_stmt.isNull(_columnIndexOfQuoteExact)) {
            _tmpQuoteExact = null
          } else {
            _tmpQuoteExact = _stmt.getText(_columnIndexOfQuoteExact)
          }
          val _tmpQuotePrefix: String?
          if (_stmt.isNull(_columnIndexOfQuotePrefix)) {
            _tmpQuotePrefix = null
          } else {
            _tmpQuotePrefix = _stmt.getText(_columnIndexOfQuotePrefix)
          }
          val _tmpQuoteSuffix: String?
          if (_stmt.isNull(_columnIndexOfQuoteSuffix)) {
            _tmpQuoteSuffix = null
          } else {
            _tmpQuoteSuffix = _stmt.getText(_columnIndexOfQuoteSuffix)
          }
          val _tmpColorKey: String?
          if (_stmt.isNull(_columnIndexOfColorKey)) {
            _tmpColorKey = null
          } else {
            _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookFraction: Float?
          if (_stmt.isNull(_columnIndexOfBookFraction)) {
            _tmpBookFraction = null
          } else {
            // book_fraction comes back as a double and is narrowed to Float, mirroring the
            // widening in bind. A NULL column stays null rather than becoming 0.
            _tmpBookFraction = _stmt.getDouble(_columnIndexOfBookFraction).toFloat()
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpPageNumber: Int?
          if (_stmt.isNull(_columnIndexOfPageNumber)) {
            _tmpPageNumber = null
          } else {
            // toInt keeps only the low 32 bits of the stored long, so a value outside the Int
            // range wraps. For example, 4294967297 reads back as 1. Values written by this DAO
            // come from Int fields and always fit.
            _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          }
          val _tmpPageCount: Int?
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null
          } else {
            _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          // The embedded ReaderProgress is rebuilt from the eleven position_ columns. None of them
          // is checked for NULL, because bind always writes them.
          val _tmpPosition: ReaderProgress
          val _tmpBookId_1: Long
          _tmpBookId_1 = _stmt.getLong(_columnIndexOfPositionBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfPositionContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfPositionSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfPositionChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfPositionTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfPositionChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfPositionParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfPositionParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfPositionParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfPositionUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfPositionCharacterOffset).toInt()
          // The constructor arguments are positional, so their order must match ReaderProgress's
          // parameter order. Three String parameters sit side by side, and a reorder would swap
          // values silently without a compile error.
          _tmpPosition = ReaderProgress(_tmpBookId_1,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,
              _tmpUpdatedAt,_tmpCharacterOffset)
          val _tmpQuoteStart: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteStartSegmentId) && _stmt.isNull(_columnIndexOfQuoteStartParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteStartCharacterOffset)) {
            _tmpQuoteStart = null
          } else {
            val _tmpSegmentId_1: String
            _tmpSegmentId_1 = _stmt.getText(_columnIndexOfQuoteStartSegmentId)
            val _tmpParagraphIndex_1: Int
            _tmpParagraphIndex_1 = _stmt.getLong(_columnIndexOfQuoteStartParagraphIndex).toInt()
            val _tmpCharacterOffset_1: Int
            _tmpCharacterOffset_1 = _stmt.getLong(_columnIndexOfQuoteStartCharacterOffset).toInt()
            _tmpQuoteStart = ReaderQuoteAnchor(_tmpSegmentId_1,_tmpParagraphIndex_1,_tmpCharacterOffset_1)
          }
          val _tmpQuoteEnd: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteEndSegmentId) && _stmt.isNull(_columnIndexOfQuoteEndParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteEndCharacterOffset)) {
            _tmpQuoteEnd = null
          } else {
            val _tmpSegmentId_2: String
            _tmpSegmentId_2 = _stmt.getText(_columnIndexOfQuoteEndSegmentId)
            val _tmpParagraphIndex_2: Int
            _tmpParagraphIndex_2 = _stmt.getLong(_columnIndexOfQuoteEndParagraphIndex).toInt()
            val _tmpCharacterOffset_2: Int
            _tmpCharacterOffset_2 = _stmt.getLong(_columnIndexOfQuoteEndCharacterOffset).toInt()
            _tmpQuoteEnd = ReaderQuoteAnchor(_tmpSegmentId_2,_tmpParagraphIndex_2,_tmpCharacterOffset_2)
          }
          // The positional argument order differs from the column order: position and both anchors
          // follow coverUrl, and the quote text fields come after them. The order must track
          // ReaderAnnotationEntity's constructor, where many adjacent String parameters would
          // accept swapped values without complaint.
          _tmpEntity = ReaderAnnotationEntity(_tmpId,_tmpIdentity,_tmpKind,_tmpBookId,_tmpWorkId,_tmpTitle,_tmpAuthor,_tmpChapter,_tmpText,_tmpCreatedAt,_tmpCoverUrl,_tmpPosition,_tmpQuoteStart,_tmpQuoteEnd,_tmpQuoteExact,_tmpQuotePrefix,_tmpQuoteSuffix,_tmpColorKey,_tmpNote,_tmpBookFraction,_tmpModifiedAt,_tmpPageNumber,_tmpPageCount,_tmpOwner)
          val _tmpResolvedCover: String?
          if (_stmt.isNull(_columnIndexOfResolvedCover)) {
            _tmpResolvedCover = null
          } else {
            _tmpResolvedCover = _stmt.getText(_columnIndexOfResolvedCover)
          }
          // Pairs the stored entity with the cover chosen by COALESCE. The entity's own coverUrl
          // is kept as well, so callers can still see it.
          _result = ReaderAnnotationRow(_tmpEntity,_tmpResolvedCover)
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
   * Returns up to 100 annotations for one owner, newest first, and supports keyset paging. kind
   * and bookId are optional filters. afterTime and afterId act as the cursor and should be taken
   * from the last row of the previous page.
   */
  public override suspend fun page(
    kind: String?,
    bookId: Long?,
    afterTime: Long?,
    afterId: String?,
    owner: String,
  ): List<ReaderAnnotationRow> {
    // Each optional filter uses the form "? IS NULL OR test", so binding NULL switches that test
    // off. Rows sort by created_at and then id, both descending, and the cursor keeps only rows
    // that sort after it. With a cursor of (500, "b"), the next page holds rows with created_at
    // below 500, plus rows at exactly 500 whose id sorts before "b" in text order.
    val _sql: String = """
        SELECT a.*, COALESCE(c.cover_url,a.cover_url) AS resolved_cover FROM annotations a
        LEFT JOIN annotation_covers c ON c.book_id=a.book_id
        WHERE a.owner=? AND (? IS NULL OR a.kind=?) AND (? IS NULL OR a.book_id=?)
        AND (? IS NULL OR a.created_at<? OR (a.created_at=? AND a.id<?))
        ORDER BY a.created_at DESC,a.id DESC LIMIT 100
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SQL has nine placeholders, and each one is bound separately even when it carries the
        // same value. owner is bound once, kind twice, bookId twice, afterTime three times and
        // afterId once, in the order they appear in the text.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // A null kind binds NULL into both kind placeholders, so "? IS NULL" is true and
        // annotations of every kind are returned.
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 3
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 4
        // A null bookId likewise turns the book filter off, and rows from every book of the owner
        // are returned.
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _argIndex = 5
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _argIndex = 6
        // afterTime fills the IS NULL check, the strict created_at comparison and the tie
        // comparison. A null afterTime disables the whole cursor, even when afterId is given, so
        // the query returns the first page.
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 7
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 8
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 9
        // When afterTime is set but afterId is null, "a.id < NULL" is never true. Only rows
        // strictly older than afterTime are returned in that case, and rows that share that
        // timestamp are skipped.
        if (afterId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterId)
        }
        // These are the same name lookups as in get. a.* supplies every annotation column, and the
        // alias supplies resolved_cover.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "work_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfQuoteExact: Int = getColumnIndexOrThrow(_stmt, "quote_exact")
        val _columnIndexOfQuotePrefix: Int = getColumnIndexOrThrow(_stmt, "quote_prefix")
        val _columnIndexOfQuoteSuffix: Int = getColumnIndexOrThrow(_stmt, "quote_suffix")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "color_key")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookFraction: Int = getColumnIndexOrThrow(_stmt, "book_fraction")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "page_number")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPositionBookId: Int = getColumnIndexOrThrow(_stmt, "position_bookId")
        val _columnIndexOfPositionContentVersion: Int = getColumnIndexOrThrow(_stmt, "position_contentVersion")
        val _columnIndexOfPositionSegmentId: Int = getColumnIndexOrThrow(_stmt, "position_segmentId")
        val _columnIndexOfPositionChapterIndex: Int = getColumnIndexOrThrow(_stmt, "position_chapterIndex")
        val _columnIndexOfPositionTotalChapters: Int = getColumnIndexOrThrow(_stmt, "position_totalChapters")
        val _columnIndexOfPositionChapterFraction: Int = getColumnIndexOrThrow(_stmt, "position_chapterFraction")
        val _columnIndexOfPositionParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "position_paragraphIndex")
        val _columnIndexOfPositionParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFraction")
        val _columnIndexOfPositionParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFingerprint")
        val _columnIndexOfPositionUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "position_updatedAt")
        val _columnIndexOfPositionCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "position_characterOffset")
        val _columnIndexOfQuoteStartSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_start_segmentId")
        val _columnIndexOfQuoteStartParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_start_paragraphIndex")
        val _columnIndexOfQuoteStartCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_start_characterOffset")
        val _columnIndexOfQuoteEndSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_end_segmentId")
        val _columnIndexOfQuoteEndParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_end_paragraphIndex")
        val _columnIndexOfQuoteEndCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_end_characterOffset")
        val _columnIndexOfResolvedCover: Int = getColumnIndexOrThrow(_stmt, "resolved_cover")
        // Starts empty and stays empty when nothing matches. The LIMIT in the SQL caps it at 100
        // rows.
        val _result: MutableList<ReaderAnnotationRow> = mutableListOf()
        // Each step moves to the next row in created_at and id descending order. The rows are
        // appended in that order, so the last element supplies the cursor for the following call.
        while (_stmt.step()) {
          val _item: ReaderAnnotationRow
          val _tmpEntity: ReaderAnnotationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpQuoteExact: String?
          if (_stmt.isNull(_columnIndexOfQuoteExact)) {
            _tmpQuoteExact = null
          } else {
            _tmpQuoteExact = _stmt.getText(_columnIndexOfQuoteExact)
          }
          val _tmpQuotePrefix: String?
          if (_stmt.isNull(_columnIndexOfQuotePrefix)) {
            _tmpQuotePrefix = null
          } else {
            _tmpQuotePrefix = _stmt.getText(_columnIndexOfQuotePrefix)
          }
          val _tmpQuoteSuffix: String?
          if (_stmt.isNull(_columnIndexOfQuoteSuffix)) {
            _tmpQuoteSuffix = null
          } else {
            _tmpQuoteSuffix = _stmt.getText(_columnIndexOfQuoteSuffix)
          }
          val _tmpColorKey: String?
          if (_stmt.isNull(_columnIndexOfColorKey)) {
            _tmpColorKey = null
          } else {
            _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookFraction: Float?
          if (_stmt.isNull(_columnIndexOfBookFraction)) {
            _tmpBookFraction = null
          } else {
            _tmpBookFraction = _stmt.getDouble(_columnIndexOfBookFraction).toFloat()
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpPageNumber: Int?
          if (_stmt.isNull(_columnIndexOfPageNumber)) {
            _tmpPageNumber = null
          } else {
            _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          }
          val _tmpPageCount: Int?
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null
          } else {
            _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: ReaderProgress
          val _tmpBookId_1: Long
          _tmpBookId_1 = _stmt.getLong(_columnIndexOfPositionBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfPositionContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfPositionSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfPositionChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfPositionTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfPositionChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfPositionParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfPositionParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfPositionParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfPositionUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfPositionCharacterOffset).toInt()
          _tmpPosition = ReaderProgress(_tmpBookId_1,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,
              _tmpUpdatedAt,_tmpCharacterOffset)
          // The same all-NULL rule as in get decides whether the start anchor exists for this row.
          val _tmpQuoteStart: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteStartSegmentId) && _stmt.isNull(_columnIndexOfQuoteStartParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteStartCharacterOffset)) {
            _tmpQuoteStart = null
          } else {
            val _tmpSegmentId_1: String
            _tmpSegmentId_1 = _stmt.getText(_columnIndexOfQuoteStartSegmentId)
            val _tmpParagraphIndex_1: Int
            _tmpParagraphIndex_1 = _stmt.getLong(_columnIndexOfQuoteStartParagraphIndex).toInt()
            val _tmpCharacterOffset_1: Int
            _tmpCharacterOffset_1 = _stmt.getLong(_columnIndexOfQuoteStartCharacterOffset).toInt()
            _tmpQuoteStart = ReaderQuoteAnchor(_tmpSegmentId_1,_tmpParagraphIndex_1,_tmpCharacterOffset_1)
          }
          val _tmpQuoteEnd: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteEndSegmentId) && _stmt.isNull(_columnIndexOfQuoteEndParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteEndCharacterOffset)) {
            _tmpQuoteEnd = null
          } else {
            val _tmpSegmentId_2: String
            _tmpSegmentId_2 = _stmt.getText(_columnIndexOfQuoteEndSegmentId)
            val _tmpParagraphIndex_2: Int
            _tmpParagraphIndex_2 = _stmt.getLong(_columnIndexOfQuoteEndParagraphIndex).toInt()
            val _tmpCharacterOffset_2: Int
            _tmpCharacterOffset_2 = _stmt.getLong(_columnIndexOfQuoteEndCharacterOffset).toInt()
            _tmpQuoteEnd = ReaderQuoteAnchor(_tmpSegmentId_2,_tmpParagraphIndex_2,_tmpCharacterOffset_2)
          }
          // The same positional constructor order as in get is used here. Both call sites must
          // change together if ReaderAnnotationEntity's parameters are reordered.
          _tmpEntity = ReaderAnnotationEntity(_tmpId,_tmpIdentity,_tmpKind,_tmpBookId,_tmpWorkId,_tmpTitle,_tmpAuthor,_tmpChapter,_tmpText,_tmpCreatedAt,_tmpCoverUrl,_tmpPosition,_tmpQuoteStart,_tmpQuoteEnd,_tmpQuoteExact,_tmpQuotePrefix,_tmpQuoteSuffix,_tmpColorKey,_tmpNote,_tmpBookFraction,_tmpModifiedAt,_tmpPageNumber,_tmpPageCount,_tmpOwner)
          val _tmpResolvedCover: String?
          if (_stmt.isNull(_columnIndexOfResolvedCover)) {
            _tmpResolvedCover = null
          } else {
            _tmpResolvedCover = _stmt.getText(_columnIndexOfResolvedCover)
          }
          // Each row carries its own resolved cover. Annotations of the same book share the
          // annotation_covers value whenever a row exists there.
          _item = ReaderAnnotationRow(_tmpEntity,_tmpResolvedCover)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // One row per book, taken from its newest annotation, with bookmark and quote counts.
  public override suspend fun booksPage(
    bookId: Long?,
    afterTime: Long?,
    afterBook: Long?,
    owner: String,
  ): List<ReaderAnnotationBook> {
    // Subquery g groups the owner's annotations by book_id. It takes the newest created_at as
    // latest and counts rows whose kind is exactly 'BOOKMARK' or 'QUOTE', and any other kind is
    // counted in neither. The correlated id subquery keeps only the newest annotation of each
    // book, with ties on created_at broken by the larger id, which yields one row per book. For
    // example, book 7 with a BOOKMARK at 100 and QUOTEs "m" and "z" both at 300 gives latest 300,
    // 1 bookmark, 2 quotes, and the title and author of "z".
    val _sql: String = """
        SELECT a.book_id AS bookId,a.work_id AS workId,a.title,a.author,
        COALESCE(c.cover_url,a.cover_url) AS coverUrl,g.bookmarks,g.quotes,g.latest AS updatedAt
        FROM annotations a JOIN (SELECT book_id,MAX(created_at) latest,
            SUM(CASE WHEN kind='BOOKMARK' THEN 1 ELSE 0 END) bookmarks,
            SUM(CASE WHEN kind='QUOTE' THEN 1 ELSE 0 END) quotes FROM annotations WHERE owner=? GROUP BY book_id) g
        ON g.book_id=a.book_id LEFT JOIN annotation_covers c ON c.book_id=a.book_id
        WHERE a.owner=? AND a.id=(SELECT id FROM annotations WHERE owner=? AND book_id=a.book_id ORDER BY created_at DESC,id DESC LIMIT 1)
        AND (? IS NULL OR a.book_id=?)
        AND (? IS NULL OR g.latest<? OR (g.latest=? AND a.book_id<?))
        ORDER BY g.latest DESC,a.book_id DESC LIMIT 100
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // owner is bound three times: once for the grouping subquery g, once for the outer a.owner
        // and once for the correlated newest-id subquery. All three must carry the same value, or
        // the counts and the chosen row would come from different owners.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        // A null bookId switches the single-book filter off, just as in page. With a value, the
        // result holds at most one row.
        _argIndex = 4
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _argIndex = 5
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        // The cursor here is (latest, book_id) rather than (created_at, id). afterTime fills three
        // placeholders and afterBook fills one. A null afterTime ignores afterBook, and a null
        // afterBook with a set afterTime drops books whose latest equals afterTime.
        _argIndex = 6
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 7
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 8
        if (afterTime == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterTime)
        }
        _argIndex = 9
        if (afterBook == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterBook)
        }
        val _result: MutableList<ReaderAnnotationBook> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReaderAnnotationBook
          val _tmpBookId_1: Long
          // Columns are read by position, not by name, so indexes 0 to 7 must follow the SELECT
          // list order: bookId, workId, title, author, coverUrl, bookmarks, quotes, updatedAt.
          // Reordering the SELECT would move values into the wrong fields.
          _tmpBookId_1 = _stmt.getLong(0)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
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
            // This is the already resolved cover, the COALESCE of annotation_covers and the newest
            // annotation's own cover_url.
            _tmpCoverUrl = _stmt.getText(4)
          }
          val _tmpBookmarks: Int
          // The counts are SUMs of 0 and 1 over the book's rows. Every grouped book has at least
          // one row, so the SUM is never NULL here.
          _tmpBookmarks = _stmt.getLong(5).toInt()
          val _tmpQuotes: Int
          _tmpQuotes = _stmt.getLong(6).toInt()
          val _tmpUpdatedAt: Long
          // updatedAt is g.latest, the newest created_at of the book, and not any modified_at.
          // Editing an annotation therefore does not move its book in this ordering.
          _tmpUpdatedAt = _stmt.getLong(7)
          _item = ReaderAnnotationBook(_tmpBookId_1,_tmpWorkId,_tmpTitle,_tmpAuthor,_tmpCoverUrl,_tmpBookmarks,_tmpQuotes,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct books, bookmarks and quotes for an owner, optionally within one book. For an
   * owner with two bookmarks in book 1 and one quote in book 2, the result is (2, 2, 1) with no
   * filter and (1, 2, 0) with bookId 1.
   */
  public override suspend fun totals(bookId: Long?, owner: String): ReaderAnnotationTotals {
    // An aggregate without GROUP BY always yields exactly one row, even when nothing matches. SUM
    // over zero rows is NULL, so COALESCE turns it into 0, while COUNT(DISTINCT) already gives 0.
    // That makes an owner with no annotations read as (0, 0, 0).
    val _sql: String = """
        SELECT COUNT(DISTINCT book_id) AS books,
        COALESCE(SUM(CASE WHEN kind='BOOKMARK' THEN 1 ELSE 0 END),0) AS bookmarks,
        COALESCE(SUM(CASE WHEN kind='QUOTE' THEN 1 ELSE 0 END),0) AS quotes
        FROM annotations WHERE owner=? AND (? IS NULL OR book_id=?)
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // owner fills placeholder 1, and bookId fills placeholders 2 and 3, one for the IS NULL
        // check and one for the equality test.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _argIndex = 3
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        val _result: ReaderAnnotationTotals
        // The single aggregate row is read by position in SELECT order: books, bookmarks, quotes.
        if (_stmt.step()) {
          val _tmpBooks: Int
          _tmpBooks = _stmt.getLong(0).toInt()
          val _tmpBookmarks: Int
          _tmpBookmarks = _stmt.getLong(1).toInt()
          val _tmpQuotes: Int
          _tmpQuotes = _stmt.getLong(2).toInt()
          _result = ReaderAnnotationTotals(_tmpBooks,_tmpBookmarks,_tmpQuotes)
        } else {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type 'ru.dorvolia.android.`data`.reading.ReaderAnnotationTotals'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds an annotation by its identity value within one owner. The return is a bare entity with
   * no cover join, so no resolved cover is provided. When several rows match, only the first row
   * stepped is returned.
   */
  public override suspend fun byIdentity(identity: String, owner: String): ReaderAnnotationEntity? {
    // SELECT * must yield every column looked up by name below. A column dropped from the table
    // would make getColumnIndexOrThrow throw before any row is read.
    val _sql: String = "SELECT * FROM annotations WHERE owner=? AND identity=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // owner comes first and identity second, matching the order of the placeholders in the
        // WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, identity)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "work_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfQuoteExact: Int = getColumnIndexOrThrow(_stmt, "quote_exact")
        val _columnIndexOfQuotePrefix: Int = getColumnIndexOrThrow(_stmt, "quote_prefix")
        val _columnIndexOfQuoteSuffix: Int = getColumnIndexOrThrow(_stmt, "quote_suffix")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "color_key")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBookFraction: Int = getColumnIndexOrThrow(_stmt, "book_fraction")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "page_number")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPositionBookId: Int = getColumnIndexOrThrow(_stmt, "position_bookId")
        val _columnIndexOfPositionContentVersion: Int = getColumnIndexOrThrow(_stmt, "position_contentVersion")
        val _columnIndexOfPositionSegmentId: Int = getColumnIndexOrThrow(_stmt, "position_segmentId")
        val _columnIndexOfPositionChapterIndex: Int = getColumnIndexOrThrow(_stmt, "position_chapterIndex")
        val _columnIndexOfPositionTotalChapters: Int = getColumnIndexOrThrow(_stmt, "position_totalChapters")
        val _columnIndexOfPositionChapterFraction: Int = getColumnIndexOrThrow(_stmt, "position_chapterFraction")
        val _columnIndexOfPositionParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "position_paragraphIndex")
        val _columnIndexOfPositionParagraphFraction: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFraction")
        val _columnIndexOfPositionParagraphFingerprint: Int = getColumnIndexOrThrow(_stmt, "position_paragraphFingerprint")
        val _columnIndexOfPositionUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "position_updatedAt")
        val _columnIndexOfPositionCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "position_characterOffset")
        val _columnIndexOfQuoteStartSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_start_segmentId")
        val _columnIndexOfQuoteStartParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_start_paragraphIndex")
        val _columnIndexOfQuoteStartCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_start_characterOffset")
        val _columnIndexOfQuoteEndSegmentId: Int = getColumnIndexOrThrow(_stmt, "quote_end_segmentId")
        val _columnIndexOfQuoteEndParagraphIndex: Int = getColumnIndexOrThrow(_stmt, "quote_end_paragraphIndex")
        val _columnIndexOfQuoteEndCharacterOffset: Int = getColumnIndexOrThrow(_stmt, "quote_end_characterOffset")
        val _result: ReaderAnnotationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpWorkId: Long
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpQuoteExact: String?
          if (_stmt.isNull(_columnIndexOfQuoteExact)) {
            _tmpQuoteExact = null
          } else {
            _tmpQuoteExact = _stmt.getText(_columnIndexOfQuoteExact)
          }
          val _tmpQuotePrefix: String?
          if (_stmt.isNull(_columnIndexOfQuotePrefix)) {
            _tmpQuotePrefix = null
          } else {
            _tmpQuotePrefix = _stmt.getText(_columnIndexOfQuotePrefix)
          }
          val _tmpQuoteSuffix: String?
          if (_stmt.isNull(_columnIndexOfQuoteSuffix)) {
            _tmpQuoteSuffix = null
          } else {
            _tmpQuoteSuffix = _stmt.getText(_columnIndexOfQuoteSuffix)
          }
          val _tmpColorKey: String?
          if (_stmt.isNull(_columnIndexOfColorKey)) {
            _tmpColorKey = null
          } else {
            _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBookFraction: Float?
          if (_stmt.isNull(_columnIndexOfBookFraction)) {
            _tmpBookFraction = null
          } else {
            _tmpBookFraction = _stmt.getDouble(_columnIndexOfBookFraction).toFloat()
          }
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpPageNumber: Int?
          if (_stmt.isNull(_columnIndexOfPageNumber)) {
            _tmpPageNumber = null
          } else {
            _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          }
          val _tmpPageCount: Int?
          if (_stmt.isNull(_columnIndexOfPageCount)) {
            _tmpPageCount = null
          } else {
            _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: ReaderProgress
          val _tmpBookId_1: Long
          _tmpBookId_1 = _stmt.getLong(_columnIndexOfPositionBookId)
          val _tmpContentVersion: String
          _tmpContentVersion = _stmt.getText(_columnIndexOfPositionContentVersion)
          val _tmpSegmentId: String
          _tmpSegmentId = _stmt.getText(_columnIndexOfPositionSegmentId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfPositionChapterIndex).toInt()
          val _tmpTotalChapters: Int
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfPositionTotalChapters).toInt()
          val _tmpChapterFraction: Float
          _tmpChapterFraction = _stmt.getDouble(_columnIndexOfPositionChapterFraction).toFloat()
          val _tmpParagraphIndex: Int
          _tmpParagraphIndex = _stmt.getLong(_columnIndexOfPositionParagraphIndex).toInt()
          val _tmpParagraphFraction: Float
          _tmpParagraphFraction = _stmt.getDouble(_columnIndexOfPositionParagraphFraction).toFloat()
          val _tmpParagraphFingerprint: String
          _tmpParagraphFingerprint = _stmt.getText(_columnIndexOfPositionParagraphFingerprint)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfPositionUpdatedAt)
          val _tmpCharacterOffset: Int
          _tmpCharacterOffset = _stmt.getLong(_columnIndexOfPositionCharacterOffset).toInt()
          _tmpPosition = ReaderProgress(_tmpBookId_1,_tmpContentVersion,_tmpSegmentId,_tmpChapterIndex,_tmpTotalChapters,_tmpChapterFraction,_tmpParagraphIndex,_tmpParagraphFraction,_tmpParagraphFingerprint,
              _tmpUpdatedAt,_tmpCharacterOffset)
          val _tmpQuoteStart: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteStartSegmentId) && _stmt.isNull(_columnIndexOfQuoteStartParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteStartCharacterOffset)) {
            _tmpQuoteStart = null
          } else {
            val _tmpSegmentId_1: String
            _tmpSegmentId_1 = _stmt.getText(_columnIndexOfQuoteStartSegmentId)
            val _tmpParagraphIndex_1: Int
            _tmpParagraphIndex_1 = _stmt.getLong(_columnIndexOfQuoteStartParagraphIndex).toInt()
            val _tmpCharacterOffset_1: Int
            _tmpCharacterOffset_1 = _stmt.getLong(_columnIndexOfQuoteStartCharacterOffset).toInt()
            _tmpQuoteStart = ReaderQuoteAnchor(_tmpSegmentId_1,_tmpParagraphIndex_1,_tmpCharacterOffset_1)
          }
          val _tmpQuoteEnd: ReaderQuoteAnchor?
          if (_stmt.isNull(_columnIndexOfQuoteEndSegmentId) && _stmt.isNull(_columnIndexOfQuoteEndParagraphIndex) && _stmt.isNull(_columnIndexOfQuoteEndCharacterOffset)) {
            _tmpQuoteEnd = null
          } else {
            val _tmpSegmentId_2: String
            _tmpSegmentId_2 = _stmt.getText(_columnIndexOfQuoteEndSegmentId)
            val _tmpParagraphIndex_2: Int
            _tmpParagraphIndex_2 = _stmt.getLong(_columnIndexOfQuoteEndParagraphIndex).toInt()
            val _tmpCharacterOffset_2: Int
            _tmpCharacterOffset_2 = _stmt.getLong(_columnIndexOfQuoteEndCharacterOffset).toInt()
            _tmpQuoteEnd = ReaderQuoteAnchor(_tmpSegmentId_2,_tmpParagraphIndex_2,_tmpCharacterOffset_2)
          }
          // This builds the entity itself rather than wrapping it in a ReaderAnnotationRow,
          // because this query has no resolved_cover column.
          _result = ReaderAnnotationEntity(_tmpId,_tmpIdentity,_tmpKind,_tmpBookId,_tmpWorkId,_tmpTitle,_tmpAuthor,_tmpChapter,_tmpText,_tmpCreatedAt,_tmpCoverUrl,_tmpPosition,_tmpQuoteStart,_tmpQuoteEnd,_tmpQuoteExact,_tmpQuotePrefix,_tmpQuoteSuffix,_tmpColorKey,_tmpNote,_tmpBookFraction,_tmpModifiedAt,_tmpPageNumber,_tmpPageCount,_tmpOwner)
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
   * Reports whether the owner has at least one annotation for the book. Annotations of other
   * owners for the same book do not count.
   */
  public override suspend fun containsBook(bookId: Long, owner: String): Boolean {
    // EXISTS always produces a single row holding 0 or 1, so the else branch below is reached only
    // if that row is missing.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM annotations WHERE owner=? AND book_id=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bookId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // A non-zero value means true. EXISTS only ever yields 0 or 1, so 1 maps to true and 0
          // maps to false.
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
   * Overwrites color_key, note and modified_at of one annotation, and leaves every other column
   * unchanged. created_at is untouched, so the annotation keeps its place in page and booksPage
   * ordering. The return value is the number of rows changed.
   */
  public override suspend fun edit(
    id: String,
    color: String?,
    note: String,
    time: Long,
    owner: String,
  ): Int {
    val _sql: String = "UPDATE annotations SET color_key=?, note=?, modified_at=? WHERE owner=? AND id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null color stores NULL and clears any previous color_key. It does not keep the old
        // value.
        if (color == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, color)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, note)
        _argIndex = 3
        _stmt.bindLong(_argIndex, time)
        _argIndex = 4
        // owner and id form the WHERE clause. An id that belongs to another owner updates nothing
        // and yields 0.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        // Executes the UPDATE. It produces no result rows, so the return value of step is not
        // used.
        _stmt.step()
        // Reports the rows changed by the statement just run on this connection: 0 when nothing
        // matched and 1 for a single match. Because it runs inside the same transaction, no other
        // write can change the count in between.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one annotation of the owner and returns the number of rows deleted. Its row in
   * annotation_covers is left in place even when it was the book's last annotation, until
   * removeOrphanCovers runs.
   */
  public override suspend fun remove(id: String, owner: String): Int {
    val _sql: String = "DELETE FROM annotations WHERE owner=? AND id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Runs the DELETE. The count is then taken on the same connection before the transaction
        // ends.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every annotation of one kind for the owner, either in one book or, when bookId is
   * null, in all books. It returns the number of rows deleted. For example, clear("QUOTE", null,
   * owner) removes all of that owner's quotes and leaves the bookmarks.
   */
  public override suspend fun clear(
    kind: String,
    bookId: Long?,
    owner: String,
  ): Int {
    // kind is compared with = and is never NULL here, so only rows whose kind matches exactly are
    // deleted. bookId fills the two placeholders of the optional book filter.
    val _sql: String = "DELETE FROM annotations WHERE owner=? AND kind=? AND (? IS NULL OR book_id=?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        // A null bookId binds NULL into both book placeholders, which widens the delete to every
        // book of that owner and kind.
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _argIndex = 4
        if (bookId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, bookId)
        }
        _stmt.step()
        // The count covers only this DELETE. Cover rows left without annotations are not included
        // and are not removed here.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Drops cached covers of books that no longer have any annotation.
  public override suspend fun removeOrphanCovers() {
    // The correlated subquery refers to the outer row through the table name annotation_covers. It
    // does not filter by owner, so a cover row survives while any owner still has an annotation
    // for that book.
    val _sql: String = "DELETE FROM annotation_covers WHERE NOT EXISTS (SELECT 1 FROM annotations a WHERE a.book_id=annotation_covers.book_id)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Runs the DELETE without reading back a count. The method returns Unit whether or not any
        // cover was removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Supplies the list of converter classes that this DAO declares, which is empty.
   */
  public companion object {
    /**
     * The list is empty because every column in these queries is bound and read with the
     * statement's own text, long, double and null calls, and nested values are flattened into
     * plain columns.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
