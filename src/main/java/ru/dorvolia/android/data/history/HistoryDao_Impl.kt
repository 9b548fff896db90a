/*
 * Runs SQLite statements for browsing history and per-owner import marks through Room's blocking
 * connection helpers. Every history_items query is narrowed by owner, then by kind and id or by
 * workId. Three insert adapters built in init turn entities into INSERT statements. The
 * hand-written queries each prepare a statement, bind arguments by position, step it and close it
 * in finally. Deletes and updates that report a result return SQLite's changed-row count, and trim
 * and trimImports cap both tables across every owner at once.
 */
package ru.dorvolia.android.data.history

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method blocks the calling thread until its statement finishes. Writes run inside a
 * transaction; reads run read-only without one.
 */
@Suppress(names = ["LocalVariableName", "UNCHECKED_CAST", "RedundantVisibilityModifier"])
public class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao {
  private val __db: RoomDatabase

  /**
   * Writes a full entry with INSERT OR REPLACE: when the row collides with an existing key, SQLite
   * deletes the old row and inserts this one, so every column, visitedAt included, takes the new
   * values.
   */
  private val __insertAdapterOfHistoryRecord: EntityInsertAdapter<HistoryRecord>

  /**
   * Same columns and binding as the REPLACE adapter, but INSERT OR IGNORE leaves a colliding
   * existing row as it is, so its earlier visitedAt and other fields survive.
   */
  private val __insertAdapterOfHistoryRecord_1: EntityInsertAdapter<HistoryRecord>

  /**
   * A mark that collides with an existing row in history_imports replaces it rather than raising a
   * constraint error.
   */
  private val __insertAdapterOfHistoryImportRecord: EntityInsertAdapter<HistoryImportRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryRecord = object : EntityInsertAdapter<HistoryRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `history_items` (`owner`,`kind`,`id`,`title`,`subtitle`,`imageUrl`,`workId`,`fileId`,`url`,`visitedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryRecord) {
        bindRecord(statement, entity)
      }
    }
    this.__insertAdapterOfHistoryRecord_1 = object : EntityInsertAdapter<HistoryRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `history_items` (`owner`,`kind`,`id`,`title`,`subtitle`,`imageUrl`,`workId`,`fileId`,`url`,`visitedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryRecord) {
        bindRecord(statement, entity)
      }
    }
    this.__insertAdapterOfHistoryImportRecord = object : EntityInsertAdapter<HistoryImportRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `history_imports` (`owner`,`markedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryImportRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.markedAt)
      }
    }
  }

  /**
   * Binds positions 1 to 10 in the column order that both history_items INSERT strings list, so a
   * new column must be added to both strings and here at the same position. Nullable fields go
   * through bindNull because bindText and bindLong need a value; an entry with workId null binds
   * NULL at position 7.
   */
  private fun bindRecord(statement: SQLiteStatement, entity: HistoryRecord) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.id)
    statement.bindText(4, entity.title)
    val _tmpSubtitle: String? = entity.subtitle
    if (_tmpSubtitle == null) statement.bindNull(5) else statement.bindText(5, _tmpSubtitle)
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) statement.bindNull(6) else statement.bindText(6, _tmpImageUrl)
    val _tmpWorkId: Long? = entity.workId
    if (_tmpWorkId == null) statement.bindNull(7) else statement.bindLong(7, _tmpWorkId)
    val _tmpFileId: Long? = entity.fileId
    if (_tmpFileId == null) statement.bindNull(8) else statement.bindLong(8, _tmpFileId)
    val _tmpUrl: String? = entity.url
    if (_tmpUrl == null) statement.bindNull(9) else statement.bindText(9, _tmpUrl)
    statement.bindLong(10, entity.visitedAt)
  }

  public override fun put(record: HistoryRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfHistoryRecord.insert(_connection, record)
  }

  /**
   * A record whose key already exists is dropped without an error, so this cannot move an old
   * entry forward in time.
   */
  public override fun putIfAbsent(record: HistoryRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfHistoryRecord_1.insert(_connection, record)
  }

  public override fun imported(record: HistoryImportRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfHistoryImportRecord.insert(_connection, record)
  }

  /**
   * Newest visit first; rowid breaks ties so the order is stable.
   */
  public override fun list(owner: String): List<HistoryRecord> {
    val _sql: String = "SELECT * FROM history_items WHERE owner=? ORDER BY visitedAt DESC,rowid DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column positions are looked up by name once, before stepping; a missing column throws
        // here rather than on each row.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfVisitedAt: Int = getColumnIndexOrThrow(_stmt, "visitedAt")
        val _result: MutableList<HistoryRecord> = mutableListOf()
        // An owner with no entries yields an empty list, not null.
        while (_stmt.step()) {
          val _item: HistoryRecord = HistoryRecord(
            _stmt.getText(_columnIndexOfOwner),
            _stmt.getText(_columnIndexOfKind),
            _stmt.getText(_columnIndexOfId),
            _stmt.getText(_columnIndexOfTitle),
            if (_stmt.isNull(_columnIndexOfSubtitle)) null else _stmt.getText(_columnIndexOfSubtitle),
            if (_stmt.isNull(_columnIndexOfImageUrl)) null else _stmt.getText(_columnIndexOfImageUrl),
            if (_stmt.isNull(_columnIndexOfWorkId)) null else _stmt.getLong(_columnIndexOfWorkId),
            if (_stmt.isNull(_columnIndexOfFileId)) null else _stmt.getLong(_columnIndexOfFileId),
            if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl),
            _stmt.getLong(_columnIndexOfVisitedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun visitedAt(owner: String, kind: String, id: String): Long? {
    val _sql: String = "SELECT visitedAt FROM history_items WHERE owner=? AND kind=? AND id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, kind)
        _stmt.bindText(3, id)
        // Gives the first matching row's visitedAt, or null when no entry matches; the isNull
        // check keeps a NULL column from reading as 0.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The newest non-blank artwork recorded for the work, of any kind.
   */
  public override fun artwork(owner: String, workId: Long): String? {
    // Both NULL and empty strings are filtered in SQL, so an empty URL never comes back; with
    // entries visited at 10 holding "a" and at 20 holding "", the result is "a".
    val _sql: String = "SELECT imageUrl FROM history_items WHERE owner=? AND workId=? AND imageUrl IS NOT NULL AND imageUrl!='' ORDER BY visitedAt DESC LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindLong(2, workId)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the artwork on the work's entries that lack it or show another one; returns the rows
   * changed, so an unchanged artwork gives 0.
   */
  public override fun artwork(owner: String, workId: Long, url: String): Int {
    // url is bound twice, once as the new value and once in the inequality test; for three entries
    // of work 7 holding null, "a" and "b", setting "b" updates the first two and returns 2.
    val _sql: String = "UPDATE history_items SET imageUrl=? WHERE owner=? AND workId=? AND (imageUrl IS NULL OR imageUrl!=?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, url)
        _stmt.bindText(2, owner)
        _stmt.bindLong(3, workId)
        _stmt.bindText(4, url)
        _stmt.step()
        // getTotalChangedRows reads SQLite's changes() on the same connection right after the
        // step, so the count belongs to this UPDATE alone.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows deleted, 0 when nothing matched.
   */
  public override fun remove(owner: String, kind: String, id: String): Int {
    val _sql: String = "DELETE FROM history_items WHERE owner=? AND kind=? AND id=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, kind)
        _stmt.bindText(3, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every entry of one kind tied to workId, which can span several ids; entries whose workId
   * is NULL never match, since NULL compared with = is not true in SQL.
   */
  public override fun removeWork(owner: String, kind: String, workId: Long): Int {
    val _sql: String = "DELETE FROM history_items WHERE owner=? AND kind=? AND workId=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, kind)
        _stmt.bindLong(3, workId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list gets one placeholder per kind: for kinds ["a","b"] the SQL ends in kind IN (?,?),
   * and owner binds at 1, "a" at 2 and "b" at 3.
   */
  public override fun clear(owner: String, kinds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM history_items WHERE owner=? AND kind IN (")
    appendPlaceholders(_stringBuilder, kinds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: String in kinds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts entries of every owner, not of one; on an empty table COUNT(*) still returns one row
   * holding 0.
   */
  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM history_items"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun imported(owner: String): Boolean {
    // EXISTS stops at the first matching mark and yields 0 or 1, which the comparison with 0 turns
    // into a Boolean.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM history_imports WHERE owner=?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removing the mark makes imported(owner) false again; entries already in history_items stay.
   */
  public override fun removeImport(owner: String) {
    val _sql: String = "DELETE FROM history_imports WHERE owner=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 16 newest import marks across all owners.
   */
  public override fun trimImports() {
    // The inner SELECT picks the rowids of the 16 newest marks, ties going to the higher rowid,
    // and every other row is deleted; with 16 rows or fewer nothing changes.
    val _sql: String = "DELETE FROM history_imports WHERE rowid NOT IN (SELECT rowid FROM history_imports ORDER BY markedAt DESC,rowid DESC LIMIT 16)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 400 newest entries across all owners, the cap importDorvoliaHistory counts against.
   */
  public override fun trim() {
    // Same pattern as trimImports: with 401 entries the single oldest by visitedAt, then rowid, is
    // removed. Because the cap spans owners, one owner's new visits can evict another owner's old
    // ones.
    val _sql: String = "DELETE FROM history_items WHERE rowid NOT IN (SELECT rowid FROM history_items ORDER BY visitedAt DESC,rowid DESC LIMIT 400)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No column needs a type converter, since every field binds as text, long or NULL.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
