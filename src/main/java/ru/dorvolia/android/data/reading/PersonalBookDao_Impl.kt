/*
 * Maps two SQLite tables, books and positions, to PersonalBook and PersonalBookPosition objects
 * for the PersonalBookDao interface through Room. Writes go through two insert adapters built once
 * in init, or through single UPDATE and DELETE statements, and each runs in performBlocking as a
 * read-write transaction. One-shot reads run read-only without a transaction, step a prepared
 * statement and map columns by name into new objects, while observe returns a Flow that Room
 * re-runs whenever the books table changes. Every method prepares its own statement on the
 * connection it is handed and closes it in a finally block. Besides removePosition's targeted
 * delete, trimPositions prunes position rows that have no book and are not among the 400 most
 * recently updated rows.
 */
package ru.dorvolia.android.data.reading

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds one RoomDatabase plus two insert adapters, and all work goes through that database. The
 * insert adapters bind fields by position, so each one's bind order must match the column list in
 * its own INSERT text.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class PersonalBookDao_Impl(
  __db: RoomDatabase,
) : PersonalBookDao {
  /**
   * The only database handle. Every query and write below is routed through it, either with
   * performBlocking or with createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole PersonalBook row. It is reused for every add call instead of being rebuilt each
   * time.
   */
  private val __insertAdapterOfPersonalBook: EntityInsertAdapter<PersonalBook>

  /**
   * Writes one PersonalBookPosition by flattening its owner and the fields of its ReaderProgress
   * value into the positions table.
   */
  private val __insertAdapterOfPersonalBookPosition: EntityInsertAdapter<PersonalBookPosition>
  /**
   * The adapters are created here because their queries and bind steps need no per-call state.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPersonalBook = object : EntityInsertAdapter<PersonalBook>() {
      // INSERT OR REPLACE means that a new row which collides with an existing unique or primary
      // key deletes the old row first, so re-adding a book overwrites it instead of throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `books` (`bookId`,`digest`,`title`,`author`,`totalChapters`,`fileName`,`coverName`,`sizeBytes`,`importedAt`,`openedAt`,`format`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PersonalBook) {
        // The placeholder numbers follow the column order in createQuery, starting at 1. For
        // example, index 4 is author and index 7 is coverName.
        statement.bindLong(1, entity.bookId)
        statement.bindText(2, entity.digest)
        statement.bindText(3, entity.title)
        val _tmpAuthor: String? = entity.author
        // The author is nullable, so a missing value is stored as SQL NULL. When reading, observe
        // and book check isNull before they call getText.
        if (_tmpAuthor == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthor)
        }
        // Int fields are widened to Long because SQLite integers are 64-bit. On the read side,
        // toInt narrows them back, and that round trip is exact for any value that started as an
        // Int.
        statement.bindLong(5, entity.totalChapters.toLong())
        statement.bindText(6, entity.fileName)
        val _tmpCoverName: String? = entity.coverName
        // The coverName gets the same NULL treatment as author. Because of this, covers() can
        // filter with IS NOT NULL.
        if (_tmpCoverName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCoverName)
        }
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.importedAt)
        statement.bindLong(10, entity.openedAt)
        statement.bindText(11, entity.format)
      }
    }
    this.__insertAdapterOfPersonalBookPosition = object : EntityInsertAdapter<PersonalBookPosition>() {
      // The positions table has no column for the wrapper itself. Its owner sits next to the
      // flattened ReaderProgress columns, and those are rebuilt into a nested object on read.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `positions` (`owner`,`bookId`,`contentVersion`,`segmentId`,`chapterIndex`,`totalChapters`,`chapterFraction`,`paragraphIndex`,`paragraphFraction`,`paragraphFingerprint`,`updatedAt`,`characterOffset`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PersonalBookPosition) {
        statement.bindText(1, entity.owner)
        // Everything from bookId onward comes from the nested ReaderProgress. Only owner is read
        // from the outer entity.
        val _tmp: ReaderProgress = entity.value
        statement.bindLong(2, _tmp.bookId)
        statement.bindText(3, _tmp.contentVersion)
        statement.bindText(4, _tmp.segmentId)
        statement.bindLong(5, _tmp.chapterIndex.toLong())
        statement.bindLong(6, _tmp.totalChapters.toLong())
        // Float fractions are stored as doubles. Converting a float to a double and back loses
        // nothing, so a value such as 0.25f reads back as 0.25f.
        statement.bindDouble(7, _tmp.chapterFraction.toDouble())
        statement.bindLong(8, _tmp.paragraphIndex.toLong())
        statement.bindDouble(9, _tmp.paragraphFraction.toDouble())
        statement.bindText(10, _tmp.paragraphFingerprint)
        statement.bindLong(11, _tmp.updatedAt)
        statement.bindLong(12, _tmp.characterOffset.toLong())
      }
    }
  }

  public override fun add(book: PersonalBook) {
    // The arguments false and true ask for a writable connection inside a transaction, so a failed
    // insert leaves the table unchanged.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfPersonalBook.insert(_connection, book)
    }
  }

  /**
   * Shares the name position with the read overload below, and Kotlin tells them apart only by
   * their parameter lists. This one writes, and the other one reads.
   */
  public override fun position(`value`: PersonalBookPosition) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfPersonalBookPosition.insert(_connection, value)
    }
  }

  public override fun observe(): Flow<List<PersonalBook>> {
    // Most recently opened books come first. Ties are broken by newer import and then by ascending
    // bookId. Example: two books with openedAt 0 and importedAt 5 and 7 come out as the importedAt
    // 7 book, then the importedAt 5 book.
    val _sql: String = "SELECT * FROM books ORDER BY openedAt DESC, importedAt DESC, bookId"
    // Room watches the table named here, and every committed change to books makes the lambda run
    // again and emit a fresh list. A change that touches only positions does not trigger it.
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once before the loop. A missing column throws here
        // instead of producing wrong values for each row.
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfCoverName: Int = getColumnIndexOrThrow(_stmt, "coverName")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        // A new list is built on each run, so a collector never sees an earlier emission's list
        // change. When the table is empty, the emission is an empty list.
        val _result: MutableList<PersonalBook> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonalBook
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpDigest: String
          _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpTotalChapters: Int
          // The value was stored from an Int, so narrowing it back to Int is the inverse of the
          // toLong done in bind.
          _tmpTotalChapters = _stmt.getLong(_columnIndexOfTotalChapters).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpCoverName: String?
          if (_stmt.isNull(_columnIndexOfCoverName)) {
            _tmpCoverName = null
          } else {
            _tmpCoverName = _stmt.getText(_columnIndexOfCoverName)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          _item = PersonalBook(_tmpBookId,_tmpDigest,_tmpTitle,_tmpAuthor,_tmpTotalChapters,_tmpFileName,_tmpCoverName,_tmpSizeBytes,_tmpImportedAt,_tmpOpenedAt,_tmpFormat)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so the mapping code can throw without leaking the
        // prepared statement.
        _stmt.close()
      }
    }
  }

  public override fun book(id: Long): PersonalBook? {
    val _sql: String = "SELECT * FROM books WHERE bookId=?"
    // The arguments true and false mean read-only and no transaction, which is enough for a single
    // SELECT.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound before the first step call, because stepping runs the
        // query with whatever values are bound at that moment.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfTotalChapters: Int = getColumnIndexOrThrow(_stmt, "totalChapters")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfCoverName: Int = getColumnIndexOrThrow(_stmt, "coverName")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _result: PersonalBook?
        if (_stmt.step()) {
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpDigest: String
          _tmpDigest = _stmt.getText(_columnIndexOfDigest)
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
          val _tmpCoverName: String?
          if (_stmt.isNull(_columnIndexOfCoverName)) {
            _tmpCoverName = null
          } else {
            _tmpCoverName = _stmt.getText(_columnIndexOfCoverName)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          _result = PersonalBook(_tmpBookId,_tmpDigest,_tmpTitle,_tmpAuthor,_tmpTotalChapters,_tmpFileName,_tmpCoverName,_tmpSizeBytes,_tmpImportedAt,_tmpOpenedAt,_tmpFormat)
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
   * The parameters come as id and then owner, but the SQL binds owner first. The two index
   * assignments below keep each value on its matching placeholder.
   */
  public override fun position(id: Long, owner: String): PersonalBookPosition? {
    val _sql: String = "SELECT * FROM positions WHERE owner=? AND bookId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
        val _result: PersonalBookPosition?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          // The nested ReaderProgress is declared first but assigned only after all of its columns
          // are read, because its constructor needs them together.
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
          // The constructor order is value and then owner, which is the reverse of the column
          // order in the table.
          _result = PersonalBookPosition(_tmpValue,_tmpOwner)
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
   * Returns every position row for one owner across all books. The SQL has no ORDER BY, so callers
   * should not rely on the order of the list.
   */
  public override fun positions(owner: String): List<PersonalBookPosition> {
    val _sql: String = "SELECT * FROM positions WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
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
        // An owner with no rows gets an empty list, not null.
        val _result: MutableList<PersonalBookPosition> = mutableListOf()
        while (_stmt.step()) {
          val _item: PersonalBookPosition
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
          _item = PersonalBookPosition(_tmpValue,_tmpOwner)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun documents(): List<String> {
    // Lists the fileName of every book, with no filter and no ordering. Duplicates appear if two
    // books share a file name.
    val _sql: String = "SELECT fileName FROM books"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is safe here because the SELECT returns exactly one column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun covers(): List<String> {
    // Rows whose coverName is NULL are left out in SQL, so the non-null getText below never sees a
    // NULL.
    val _sql: String = "SELECT coverName FROM books WHERE coverName IS NOT NULL"
    return performBlocking(__db, true, false) { _connection ->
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

  public override fun opened(id: Long, time: Long) {
    // Only openedAt changes, and that moves the book in observe's ordering. An id with no row
    // updates nothing, and no error is raised.
    val _sql: String = "UPDATE books SET openedAt=? WHERE bookId=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // Calling step once is enough to run an UPDATE, and its returned row flag is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun remove(id: Long) {
    // This statement touches only the books table. Position rows for the removed id stay until
    // removePosition or trimPositions deletes them.
    val _sql: String = "DELETE FROM books WHERE bookId=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Here the owner comes before the id, which is the opposite of the read method position(id,
   * owner). Callers must keep the two orders apart.
   */
  public override fun removePosition(owner: String, id: Long) {
    val _sql: String = "DELETE FROM positions WHERE owner=? AND bookId=?"
    return performBlocking(__db, false, true) { _connection ->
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

  public override fun trimPositions() {
    // A row is deleted only if its bookId has no book and is missing from the bookIds of the 400
    // newest rows by updatedAt. The 400 counts rows, not distinct books, so one book saved by
    // several owners takes several places. Example: a removed book whose only row ranks 450th is
    // deleted, but the same book ranked 10th is kept.
    val _sql: String = "DELETE FROM positions WHERE bookId NOT IN (SELECT bookId FROM books) AND bookId NOT IN (SELECT bookId FROM positions ORDER BY updatedAt DESC LIMIT 400)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Both conditions are checked in a single DELETE inside one transaction. The limited
        // subquery is evaluated on the table as it stands before any rows are removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to a Long, a Double or a String, so
     * no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
