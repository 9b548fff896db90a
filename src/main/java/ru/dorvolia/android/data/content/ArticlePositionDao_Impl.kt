/*
 * Implements ArticlePositionDao with prepared SQLite statements run inside performBlocking. Reads
 * pass read-only true without a transaction, and writes pass read-only false inside a transaction.
 * The nested ArticlePosition is flattened into the index, offset, savedAt and progress columns on
 * write and rebuilt on read. Each statement is closed in a finally block, so a throwing bind or
 * step does not leave it open.
 */
package ru.dorvolia.android.data.content

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ArticlePositionDao_Impl(
  __db: RoomDatabase,
) : ArticlePositionDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put.
   */
  private val __insertAdapterOfArticlePositionRecord: EntityInsertAdapter<ArticlePositionRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfArticlePositionRecord = object : EntityInsertAdapter<ArticlePositionRecord>() {
      // INSERT OR REPLACE replaces any row with the same (owner,url) key, so put acts as an
      // upsert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `article_positions` (`url`,`owner`,`index`,`offset`,`savedAt`,`progress`) VALUES (?,?,?,?,?,?)"

      // Bind positions must follow the column order in createQuery: url is 1, owner is 2, and so
      // on through progress at 6.
      protected override fun bind(statement: SQLiteStatement, entity: ArticlePositionRecord) {
        statement.bindText(1, entity.url)
        statement.bindText(2, entity.owner)
        val _tmpInt: Int = entity.position.index
        statement.bindLong(3, _tmpInt.toLong())
        val _tmpInt_1: Int = entity.position.offset
        statement.bindLong(4, _tmpInt_1.toLong())
        statement.bindLong(5, entity.position.savedAt)
        // Float progress is widened to Double for the REAL column and narrowed back when read.
        statement.bindDouble(6, entity.position.progress.toDouble())
      }
    }
  }

  public override fun put(record: ArticlePositionRecord) {
    // Write path, so the flags are read-only false and in-transaction true.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfArticlePositionRecord.insert(_connection, record)
    }
  }

  public override fun get(owner: String, url: String): ArticlePositionRecord? {
    val _sql: String = "SELECT * FROM article_positions WHERE owner=? AND url=?"
    // Read-only, no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, url)
        // Positions are looked up by name because SELECT * follows the table's column order. A
        // missing column throws here instead of mapping data into the wrong field.
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _result: ArticlePositionRecord?
        if (_stmt.step()) {
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: ArticlePosition
          val _tmpIndex: Int
          // INTEGER columns come back as Long and are narrowed to Int, mirroring put.
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          _tmpPosition = ArticlePosition(_tmpIndex, _tmpOffset, _tmpSavedAt, _tmpProgress)
          _result = ArticlePositionRecord(_tmpUrl, _tmpPosition, _tmpOwner)
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun all(owner: String): List<ArticlePositionRecord> {
    val _sql: String = "SELECT * FROM article_positions WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _result: MutableList<ArticlePositionRecord> = mutableListOf()
        // Steps until rows run out. An owner with no rows gets an empty list, and without ORDER BY
        // the order is not fixed.
        while (_stmt.step()) {
          val _item: ArticlePositionRecord
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPosition: ArticlePosition
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          _tmpPosition = ArticlePosition(_tmpIndex, _tmpOffset, _tmpSavedAt, _tmpProgress)
          _item = ArticlePositionRecord(_tmpUrl, _tmpPosition, _tmpOwner)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun remove(owner: String, url: String) {
    val _sql: String = "DELETE FROM article_positions WHERE owner=? AND url=?"
    // Deleting an absent row is a no-op, not an error.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, url)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun trim() {
    // The subquery keeps the rowids of the 128 newest rows, and everything else is deleted. For
    // example, with 130 rows the two oldest are removed, and with 128 or fewer nothing is.
    val _sql: String =
        "DELETE FROM article_positions WHERE rowid NOT IN (SELECT rowid FROM article_positions ORDER BY savedAt DESC,rowid DESC LIMIT 128)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a plain text or number type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
