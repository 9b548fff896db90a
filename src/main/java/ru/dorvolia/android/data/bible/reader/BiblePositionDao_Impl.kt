/*
 * Stores and reads saved Bible reading positions in the bible_positions table, keeping one row per
 * owner. put writes a record through an insert adapter that spreads the record's location over
 * four columns. get reads the row back and rebuilds the nested BibleLocation, remove deletes it,
 * and trim limits the size of the whole table. Each method runs its statement synchronously
 * through performBlocking on the shared RoomDatabase.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL",
)
public class BiblePositionDao_Impl(
    __db: RoomDatabase,
) : BiblePositionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBiblePositionRecord: EntityInsertAdapter<BiblePositionRecord>
  init {
    this.__db = __db
    // INSERT OR REPLACE on the owner primary key makes put overwrite an earlier position for the
    // same owner instead of failing. bind fills the six placeholders in the same order as the
    // column list.
    this.__insertAdapterOfBiblePositionRecord = object : EntityInsertAdapter<BiblePositionRecord>()
        {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `bible_positions` (`owner`,`savedAt`,`slug`,`chapter`,`verse`,`to`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BiblePositionRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.savedAt)
        // The embedded location has no column of its own, so slug, chapter, verse and to go to
        // separate columns. The Int fields are widened to Long for binding.
        val _tmpLocation: BibleLocation = entity.location
        statement.bindText(3, _tmpLocation.slug)
        statement.bindLong(4, _tmpLocation.chapter.toLong())
        statement.bindLong(5, _tmpLocation.verse.toLong())
        statement.bindLong(6, _tmpLocation.to.toLong())
      }
    }
  }

  public override fun put(record: BiblePositionRecord) {
    // Writes run on a writable connection inside a transaction, which is what the two flags after
    // the database select.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfBiblePositionRecord.insert(_connection, record)
    }
  }

  public override fun `get`(owner: String): BiblePositionRecord? {
    val _sql: String = "SELECT * FROM bible_positions WHERE owner=?"
    // Reads run read-only and outside a transaction. Because owner is the primary key, the query
    // returns at most one row, so a single step decides between a record and null.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfVerse: Int = getColumnIndexOrThrow(_stmt, "verse")
        val _columnIndexOfTo: Int = getColumnIndexOrThrow(_stmt, "to")
        val _result: BiblePositionRecord?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpLocation: BibleLocation
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpChapter: Int
          // These values are stored as 64-bit integers and narrowed with toInt, so a value outside
          // the Int range would wrap instead of failing.
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpVerse: Int
          _tmpVerse = _stmt.getLong(_columnIndexOfVerse).toInt()
          val _tmpTo: Int
          _tmpTo = _stmt.getLong(_columnIndexOfTo).toInt()
          _tmpLocation = BibleLocation(
              slug = _tmpSlug,
              chapter = _tmpChapter,
              verse = _tmpVerse,
              to = _tmpTo,
          )
          _result = BiblePositionRecord(
              owner = _tmpOwner,
              location = _tmpLocation,
              savedAt = _tmpSavedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even if binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun remove(owner: String) {
    val _sql: String = "DELETE FROM bible_positions WHERE owner=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps at most 16 rows across all owners and deletes the rest. The given owner's row sorts
   * first, then the others by newest savedAt, with rowid breaking ties. For example, with 20 rows
   * where the owner's row is the oldest, that row is kept along with the 15 newest others, and 4
   * rows are deleted.
   */
  public override fun trim(owner: String) {
    val _sql: String =
        "DELETE FROM bible_positions WHERE rowid NOT IN (SELECT rowid FROM bible_positions ORDER BY CASE WHEN owner=? THEN 1 ELSE 0 END DESC,savedAt DESC,rowid DESC LIMIT 16)"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * BiblePositionRecord needs no type converters, so this list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
