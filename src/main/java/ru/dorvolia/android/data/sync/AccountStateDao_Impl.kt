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
@Suppress(names = ["LocalVariableName", "UNCHECKED_CAST", "RedundantVisibilityModifier"])
public class AccountStateDao_Impl(
  __db: RoomDatabase,
) : AccountStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAccountRecord: EntityInsertAdapter<AccountRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfAccountRecord = object : EntityInsertAdapter<AccountRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `account_state` (`owner`,`key`,`id`,`body`,`updatedAt`,`dirty`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccountRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.key)
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.body)
        statement.bindLong(5, entity.updatedAt)
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
  }

  public override fun put(record: AccountRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAccountRecord.insert(_connection, record)
  }

  public override fun get(owner: String, key: String, id: String): AccountRecord? {
    val _sql: String = "SELECT * FROM account_state WHERE owner = ? AND `key` = ? AND id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, key)
        _stmt.bindText(3, id)
        readRows(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun all(owner: String): List<AccountRecord> {
    val _sql: String = "SELECT * FROM account_state WHERE owner = ? ORDER BY updatedAt, `key`, id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun dirty(owner: String): List<AccountRecord> {
    val _sql: String = "SELECT * FROM account_state WHERE owner = ? AND dirty = 1 ORDER BY updatedAt, `key`, id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readRows(_stmt: SQLiteStatement): List<AccountRecord> {
    val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
    val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
    val _result: MutableList<AccountRecord> = mutableListOf()
    while (_stmt.step()) {
      _result.add(AccountRecord(
        _stmt.getText(_columnIndexOfOwner),
        _stmt.getText(_columnIndexOfKey),
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfBody),
        _stmt.getLong(_columnIndexOfUpdatedAt),
        _stmt.getLong(_columnIndexOfDirty).toInt() != 0,
      ))
    }
    return _result
  }

  public override fun remove(owner: String, key: String, id: String) {
    val _sql: String = "DELETE FROM account_state WHERE owner = ? AND `key` = ? AND id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, key)
        _stmt.bindText(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun acknowledge(owner: String, key: String, id: String, updatedAt: Long) {
    val _sql: String = "UPDATE account_state SET dirty = 0 WHERE owner = ? AND `key` = ? AND id = ? AND updatedAt = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, key)
        _stmt.bindText(3, id)
        _stmt.bindLong(4, updatedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun trimPdf(owner: String) {
    val _sql: String = "DELETE FROM account_state WHERE owner = ? AND `key` = 'dorvolia_pdf_progress' AND rowid NOT IN (SELECT rowid FROM account_state WHERE owner = ? AND `key` = 'dorvolia_pdf_progress' ORDER BY updatedAt DESC, rowid DESC LIMIT 400)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun trim() {
    val _sql: String = "DELETE FROM account_state WHERE rowid NOT IN (SELECT rowid FROM account_state ORDER BY updatedAt DESC, rowid DESC LIMIT 4000)"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
