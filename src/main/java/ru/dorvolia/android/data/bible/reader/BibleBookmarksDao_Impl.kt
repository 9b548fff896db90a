/*
 * Stores and reads bookmark rows in the bible_bookmarks table, always scoped to one owner value.
 * Writes go through a single insert adapter whose INSERT OR REPLACE statement binds all nine
 * columns. Reads prepare a statement, bind the arguments in placeholder order, step through the
 * rows and build BibleBookmark or BibleBookmarkBook objects from them. Methods returning Flow are
 * tied to the bible_bookmarks table, so each one re-runs its query and emits a fresh result after
 * any write to that table, including save, remove and clear here. Suspend reads run once per call,
 * and every prepared statement is closed in a finally block, so a failed bind or read does not
 * leave it open.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class BibleBookmarksDao_Impl(
  __db: RoomDatabase,
) : BibleBookmarksDao {
  /**
   * Every method prepares its statements on connections this database hands out.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by save; it holds the insert SQL and the binder for one entity.
   */
  private val __insertAdapterOfBibleBookmark: EntityInsertAdapter<BibleBookmark>
  init {
    this.__db = __db
    this.__insertAdapterOfBibleBookmark = object : EntityInsertAdapter<BibleBookmark>() {
      // OR REPLACE makes save an upsert: a row that clashes with an existing key or unique
      // constraint is deleted and the new row is written in its place, so a clashing save updates
      // the row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `bible_bookmarks` (`owner`,`id`,`title`,`path`,`text`,`note`,`updatedAt`,`createdAt`,`colorKey`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and must follow the column order of the INSERT list above;
      // reordering only one of the two would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BibleBookmark) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.text)
        statement.bindText(6, entity.note)
        statement.bindLong(7, entity.updatedAt)
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.colorKey)
      }
    }
  }

  /**
   * Runs as a writable transaction (not read-only, in a transaction), and the write makes every
   * Flow observing bible_bookmarks run its query again.
   */
  public override suspend fun save(bookmark: BibleBookmark): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBibleBookmark.insert(_connection, bookmark)
  }

  /**
   * Newest first by updatedAt; id DESC orders rows with equal timestamps, so the order stays
   * stable between emissions. In SQLite a negative limit means no limit.
   */
  public override fun observe(owner: String, limit: Int): Flow<List<BibleBookmark>> {
    val _sql: String = "SELECT * FROM bible_bookmarks WHERE owner=? ORDER BY updatedAt DESC,id DESC LIMIT ?"
    // The table name array tells Room which table's changes should re-run this block and emit a
    // new list.
    return createFlow(__db, false, arrayOf("bible_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name because the query uses SELECT *; a missing column throws
        // instead of reading the wrong one.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "colorKey")
        val _result: MutableList<BibleBookmark> = mutableListOf()
        // Each step moves to the next row; an owner with no rows yields an empty list, not null.
        while (_stmt.step()) {
          val _item: BibleBookmark
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpColorKey: String
          _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          _item = BibleBookmark(_tmpOwner,_tmpId,_tmpTitle,_tmpPath,_tmpText,_tmpNote,_tmpUpdatedAt,_tmpCreatedAt,_tmpColorKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the bookmark count for one owner and emits again after each change to the table.
   */
  public override fun count(owner: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM bible_bookmarks WHERE owner=?"
    return createFlow(__db, false, arrayOf("bible_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Int
        // COUNT(*) without GROUP BY always returns exactly one row, so this query does not reach
        // the 0 fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer, and it is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * prefix goes straight into LIKE, so the caller supplies any wildcard: "abc%" matches paths that
   * start with abc, while "abc" alone matches only that path (ASCII letters compared
   * case-insensitively). There is no ORDER BY, so rows come in whatever order SQLite returns them.
   */
  public override fun chapter(owner: String, prefix: String): Flow<List<BibleBookmark>> {
    val _sql: String = "SELECT * FROM bible_bookmarks WHERE owner=? AND path LIKE ?"
    return createFlow(__db, false, arrayOf("bible_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "colorKey")
        val _result: MutableList<BibleBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: BibleBookmark
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpColorKey: String
          _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          _item = BibleBookmark(_tmpOwner,_tmpId,_tmpTitle,_tmpPath,_tmpText,_tmpNote,_tmpUpdatedAt,_tmpCreatedAt,_tmpColorKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups an owner's bookmarks by slug and gives, for each group, the smallest title in text
   * order, the row count and the newest createdAt, sorted by slug.
   */
  public override fun books(owner: String): Flow<List<BibleBookmarkBook>> {
    // The slug is the path segment that starts at character 15 and runs up to the next '/'.
    val _sql: String = "SELECT substr(path,15,instr(substr(path,15),'/')-1) AS slug,MIN(title) AS title,COUNT(*) AS count,MAX(createdAt) AS latest FROM bible_bookmarks WHERE owner=? GROUP BY slug ORDER BY slug"
    // Example of the slug expression: if the path from character 15 on reads "abc/3/16", instr
    // finds '/' at 4, the length is 3 and the slug is "abc"; all rows with the same text at that
    // position fall into one group.
    return createFlow(__db, false, arrayOf("bible_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<BibleBookmarkBook> = mutableListOf()
        while (_stmt.step()) {
          val _item: BibleBookmarkBook
          val _tmpSlug: String
          // Values are read by position 0 to 3, which matches the order of slug, title, count and
          // latest in the SELECT.
          _tmpSlug = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(2).toInt()
          val _tmpLatest: Long
          _tmpLatest = _stmt.getLong(3)
          _item = BibleBookmarkBook(_tmpSlug,_tmpTitle,_tmpCount,_tmpLatest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit bookmarks whose path matches the LIKE pattern prefix, sorted by createdAt,
   * oldest first or newest first.
   */
  public override fun book(
    owner: String,
    prefix: String,
    oldest: Boolean,
    limit: Int,
  ): Flow<List<BibleBookmark>> {
    // Two CASE keys switch the direction within one statement: when oldest is 1, the first key is
    // createdAt ascending and the second is NULL for every row, so it has no effect; when oldest
    // is 0, the first key is NULL everywhere and the second sorts createdAt descending. id DESC
    // then orders rows with equal createdAt.
    val _sql: String = "SELECT * FROM bible_bookmarks WHERE owner=? AND path LIKE ? ORDER BY CASE WHEN ? THEN createdAt END ASC,CASE WHEN NOT ? THEN createdAt END DESC,id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("bible_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 3
        // The flag is bound twice because placeholders 3 and 4 are separate parameters; both must
        // carry the same value, or both sort keys could apply at once.
        val _tmp: Int = if (oldest) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        val _tmp_1: Int = if (oldest) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "colorKey")
        val _result: MutableList<BibleBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: BibleBookmark
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpColorKey: String
          _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          _item = BibleBookmark(_tmpOwner,_tmpId,_tmpTitle,_tmpPath,_tmpText,_tmpNote,_tmpUpdatedAt,_tmpCreatedAt,_tmpColorKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging: returns at most 100 rows older than the cursor, in the same updatedAt DESC, id
   * DESC order as observe, so passing the last row's updatedAt and id fetches the next page.
   */
  public override suspend fun page(
    owner: String,
    afterTime: Long?,
    afterId: String?,
    prefix: String?,
  ): List<BibleBookmark> {
    // Example: if the last page ended at updatedAt 500 with id "k", the next page takes rows with
    // updatedAt below 500, plus rows at 500 whose id sorts before "k". A null afterTime drops the
    // cursor test and starts from the newest row, and a null prefix drops the path test. When
    // afterTime is set but afterId is null, id<NULL is never true, so rows at exactly afterTime
    // are left out.
    val _sql: String = "SELECT * FROM bible_bookmarks WHERE owner=? AND (? IS NULL OR path LIKE ?) AND (? IS NULL OR updatedAt<? OR (updatedAt=? AND id<?)) ORDER BY updatedAt DESC,id DESC LIMIT 100"
    // Runs read-only and outside a transaction, once per call instead of as a Flow.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // Each ? in the SQL is its own parameter, so prefix is bound to 2 and 3 and afterTime to
        // 4, 5 and 6. NULL must be bound when a value is absent, so that the IS NULL switches can
        // turn off their filters.
        if (prefix == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, prefix)
        }
        _argIndex = 3
        if (prefix == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, prefix)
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
          _stmt.bindText(_argIndex, afterId)
        }
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "colorKey")
        val _result: MutableList<BibleBookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: BibleBookmark
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpColorKey: String
          _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          _item = BibleBookmark(_tmpOwner,_tmpId,_tmpTitle,_tmpPath,_tmpText,_tmpNote,_tmpUpdatedAt,_tmpCreatedAt,_tmpColorKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the bookmark for this owner and id, or null when there is none; only the first row is
   * read.
   */
  public override suspend fun get(owner: String, id: String): BibleBookmark? {
    val _sql: String = "SELECT * FROM bible_bookmarks WHERE owner=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfColorKey: Int = getColumnIndexOrThrow(_stmt, "colorKey")
        val _result: BibleBookmark?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpColorKey: String
          _tmpColorKey = _stmt.getText(_columnIndexOfColorKey)
          _result = BibleBookmark(_tmpOwner,_tmpId,_tmpTitle,_tmpPath,_tmpText,_tmpNote,_tmpUpdatedAt,_tmpCreatedAt,_tmpColorKey)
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
   * Deletes one bookmark; matching no row is not an error, and the call returns normally.
   */
  public override suspend fun remove(owner: String, id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bible_bookmarks WHERE owner=? AND id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // A DELETE produces no result rows, so a single step executes it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all of an owner's bookmarks inside a write transaction and returns how many rows were
   * removed, which is 0 when the owner had none.
   */
  public override suspend fun clear(owner: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bible_bookmarks WHERE owner=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _stmt.step()
      // Read on the same connection right after the DELETE, so the changed-row count belongs to
      // this statement.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed, because every column maps directly to a String or a Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
