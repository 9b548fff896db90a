/*
 * Stores and reads SavedSyncRecord rows in the saved_sync table of the given RoomDatabase, with
 * one SQL statement per SavedSyncDao method. Every method runs through performBlocking: put,
 * remove and acknowledge ask for a writable transaction, while get, all and dirty open read-only.
 * Records go in through the insert adapter and come back through the same column-by-column mapping
 * in each query. A record written with dirty set keeps showing up in dirty until acknowledge
 * clears the flag for the exact updatedAt that was sent.
 */
package ru.dorvolia.android.data.sync

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class SavedSyncDao_BibleBookmarksDatabase_Impl(
  __db: RoomDatabase,
) : SavedSyncDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put. Its INSERT OR REPLACE statement overwrites any
   * existing row that clashes on a unique or primary key, so put works as an upsert.
   */
  private val __insertAdapterOfSavedSyncRecord: EntityInsertAdapter<SavedSyncRecord>

  init {
    this.__db = __db
    this.__insertAdapterOfSavedSyncRecord = object : EntityInsertAdapter<SavedSyncRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_sync` (`owner`,`id`,`body`,`updatedAt`,`dirty`) VALUES (?,?,?,?,?)"

      // Binds values in the column order of createQuery. A null body becomes SQL NULL. dirty is
      // stored as 1 or 0, which is what the dirty query and acknowledge compare against.
      protected override fun bind(statement: SQLiteStatement, entity: SavedSyncRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        val _tmpBody: String? = entity.body
        if (_tmpBody == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpBody)
        }
        statement.bindLong(4, entity.updatedAt)
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * Replaces a matching row whole, including its dirty flag, rather than merging fields.
   */
  public override fun put(record: SavedSyncRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSavedSyncRecord.insert(_connection, record)
  }

  /**
   * Returns null when step finds no row. If more than one row matches, only the first is read.
   */
  public override fun get(owner: String, id: String): SavedSyncRecord? {
    val _sql: String = "SELECT * FROM saved_sync WHERE owner=? AND id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, id)
        // Column positions are looked up by name on each call. A missing column throws instead of
        // reading the wrong slot.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: SavedSyncRecord?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _result = SavedSyncRecord(
            owner = _tmpOwner,
            id = _tmpId,
            body = _tmpBody,
            updatedAt = _tmpUpdatedAt,
            dirty = _tmpDirty,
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
   * Rows come back oldest updatedAt first, with id breaking ties. An owner with no rows gets an
   * empty list.
   */
  public override fun all(owner: String): List<SavedSyncRecord> {
    val _sql: String = "SELECT * FROM saved_sync WHERE owner=? ORDER BY updatedAt,id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<SavedSyncRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedSyncRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _item = SavedSyncRecord(
            owner = _tmpOwner,
            id = _tmpId,
            body = _tmpBody,
            updatedAt = _tmpUpdatedAt,
            dirty = _tmpDirty,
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
   * Returns at most 100 pending records, oldest first. substr takes length(prefix)+1 characters of
   * id and compares them with prefix || ':'. With prefix "note", the id "note:7" matches, while
   * "notes:7" and "note" do not.
   */
  public override fun dirty(owner: String, prefix: String): List<SavedSyncRecord> {
    val _sql: String =
        "SELECT * FROM saved_sync WHERE owner=? AND substr(id,1,length(?)+1)=? || ':' AND dirty=1 ORDER BY updatedAt,id LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        // prefix fills two placeholders, one for the length and one for the comparison, so both
        // must carry the same text.
        _stmt.bindText(2, prefix)
        _stmt.bindText(3, prefix)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: MutableList<SavedSyncRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedSyncRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _item = SavedSyncRecord(
            owner = _tmpOwner,
            id = _tmpId,
            body = _tmpBody,
            updatedAt = _tmpUpdatedAt,
            dirty = _tmpDirty,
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
   * Deletes the row if it exists. No match changes nothing and raises no error.
   */
  public override fun remove(owner: String, id: String) {
    val _sql: String = "DELETE FROM saved_sync WHERE owner=? AND id=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * dirty is cleared only while the stored updatedAt still equals time. A record that was put
   * again with a newer updatedAt after being sent stays dirty and is picked up again by the dirty
   * query.
   */
  public override fun acknowledge(
    owner: String,
    id: String,
    time: Long,
  ) {
    val _sql: String = "UPDATE saved_sync SET dirty=0 WHERE owner=? AND id=? AND updatedAt=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, id)
        _stmt.bindLong(3, time)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty: every field binds directly as text or an integer, so no type converters are
   * needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
