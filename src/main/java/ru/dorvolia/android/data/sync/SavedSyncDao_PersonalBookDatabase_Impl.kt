package ru.dorvolia.android.data.sync

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method blocks the calling thread until its statement finishes. Writes run inside a
 * transaction; reads run read-only without one.
 */
@Suppress(names = ["LocalVariableName", "UNCHECKED_CAST", "RedundantVisibilityModifier", "UNCHECKED_CAST", "RedundantVisibilityModifier"])
public class SavedSyncDao_PersonalBookDatabase_Impl(
  __db: RoomDatabase,
) : SavedSyncDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSavedSyncRecord: EntityInsertAdapter<SavedSyncRecord>
  init {
    this.__db = __db
    // REPLACE on the (owner, id) key means a second put for the same pair overwrites the whole
    // row, including dirty and updatedAt, instead of failing.
    this.__insertAdapterOfSavedSyncRecord = object : EntityInsertAdapter<SavedSyncRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `saved_sync` (`owner`,`id`,`body`,`updatedAt`,`dirty`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SavedSyncRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        val _tmpBody: String? = entity.body
        // A null body is stored as SQL NULL and is kept as a row; SavedValue reports it as
        // deleted.
        if (_tmpBody == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpBody)
        }
        statement.bindLong(4, entity.updatedAt)
        // SQLite has no boolean type, so dirty is stored as 1 or 0; readers treat any non-zero
        // value as true.
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  public override fun put(record: SavedSyncRecord): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfSavedSyncRecord.insert(_connection, record)
  }

  public override fun get(owner: String, id: String): SavedSyncRecord? {
    val _sql: String = "SELECT * FROM saved_sync WHERE owner=? AND id=?"
    // (owner, id) is the primary key, so at most one row matches; no row gives null.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name because SELECT * fixes no order; a missing column throws.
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
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _result = SavedSyncRecord(_tmpOwner,_tmpId,_tmpBody,_tmpUpdatedAt,_tmpDirty)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun all(owner: String): List<SavedSyncRecord> {
    // id breaks ties between equal updatedAt values, so the order is the same on every call.
    val _sql: String = "SELECT * FROM saved_sync WHERE owner=? ORDER BY updatedAt,id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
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
          _item = SavedSyncRecord(_tmpOwner,_tmpId,_tmpBody,_tmpUpdatedAt,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun dirty(owner: String, prefix: String): List<SavedSyncRecord> {
    // Matches ids made of the prefix, then a colon, then anything. "||" binds tighter than "=", so
    // prefix "book" compares the first 5 characters with "book:". That takes "book:7" but not
    // "bookmark:7". An empty prefix matches ids starting with ":". At most the 100 oldest dirty
    // rows come back; later ones appear once earlier rows are acknowledged or removed.
    val _sql: String = "SELECT * FROM saved_sync WHERE owner=? AND substr(id,1,length(?)+1)=? || ':' AND dirty=1 ORDER BY updatedAt,id LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The same prefix fills both placeholders, once for its length and once for the
        // comparison.
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 3
        _stmt.bindText(_argIndex, prefix)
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
          _item = SavedSyncRecord(_tmpOwner,_tmpId,_tmpBody,_tmpUpdatedAt,_tmpDirty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun remove(owner: String, id: String): Unit {
    // Unlike a null body, this removes the row entirely. Removing a pair that is not stored
    // changes nothing.
    val _sql: String = "DELETE FROM saved_sync WHERE owner=? AND id=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun acknowledge(
    owner: String,
    id: String,
    time: Long,
  ): Unit {
    // Clears dirty only while updatedAt still equals time. If the record was put again with a
    // newer updatedAt, the row stays dirty and dirty() returns it again. Example: read at 100, put
    // at 120, then acknowledge(owner, id, 100) leaves it dirty.
    val _sql: String = "UPDATE saved_sync SET dirty=0 WHERE owner=? AND id=? AND updatedAt=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, time)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
