/*
 * Implements LocalStatisticsDao on top of a RoomDatabase, running each call as one blocking SQL
 * statement on a connection from performBlocking. Writes go through two insert adapters built once
 * in init. Seen rows use INSERT OR IGNORE, so a repeated (owner, kind, identity) triple leaves the
 * table unchanged. Totals rows use INSERT OR REPLACE, so the latest write for an owner wins. Reads
 * prepare a statement, bind the owner as parameter 1, step through the rows and close the
 * statement in a finally block even when reading throws.
 */
package ru.dorvolia.android.data.usage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class LocalStatisticsDao_Impl(
  __db: RoomDatabase,
) : LocalStatisticsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStatisticSeen: EntityInsertAdapter<StatisticSeen>

  private val __insertAdapterOfStatisticTotals: EntityInsertAdapter<StatisticTotals>

  init {
    this.__db = __db
    this.__insertAdapterOfStatisticSeen = object : EntityInsertAdapter<StatisticSeen>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `seen_content` (`owner`,`kind`,`identity`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StatisticSeen) {
        // Bind indexes are 1-based and follow the column list in createQuery, so reordering either
        // side would store values in the wrong columns.
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.identity)
      }
    }
    this.__insertAdapterOfStatisticTotals = object :
        EntityInsertAdapter<StatisticTotals>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `usage_totals` (`owner`,`foregroundMillis`,`launches`,`helpedRecipients`,`seeded`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StatisticTotals) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.foregroundMillis)
        statement.bindLong(3, entity.launches)
        // helpedRecipients is nullable, so null is bound as SQL NULL and any other value is
        // widened to Long for bindLong.
        val _tmpHelpedRecipients: Int? = entity.helpedRecipients
        if (_tmpHelpedRecipients == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpHelpedRecipients.toLong())
        }
        // seeded is stored as the integer 1 or 0, and totals(owner) reads back any nonzero value
        // as true.
        val _tmp: Int = if (entity.seeded) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * The flags passed to performBlocking mark this as a writing call run in a transaction; for a
   * duplicate triple, INSERT OR IGNORE adds no row.
   */
  public override fun seen(`value`: StatisticSeen): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfStatisticSeen.insertAndReturnId(_connection, value)
    _result
  }

  /**
   * REPLACE swaps out the owner's whole row, so the caller must pass every field, not only the
   * ones that changed.
   */
  public override fun totals(`value`: StatisticTotals): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfStatisticTotals.insert(_connection, value)
  }

  /**
   * Returns one StatisticKindCount per distinct kind for the owner, or an empty list when the
   * owner has no rows. For example, rows (a,video,1), (a,video,2) and (a,text,3) give video=2 and
   * text=1. The query has no ORDER BY, so the order of the groups is not fixed.
   */
  public override fun counts(owner: String): List<StatisticKindCount> {
    val _sql: String = "SELECT kind, COUNT(*) AS count FROM seen_content WHERE owner=? GROUP BY kind"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<StatisticKindCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatisticKindCount
          val _tmpKind: String
          _tmpKind = _stmt.getText(0)
          val _tmpCount: Int
          // COUNT(*) comes back as a Long and is narrowed to Int.
          _tmpCount = _stmt.getLong(1).toInt()
          _item = StatisticKindCount(_tmpKind,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * owner is the table's primary key, so at most one row matches; null means the owner has no
   * totals yet.
   */
  public override fun totals(owner: String): StatisticTotals? {
    val _sql: String = "SELECT * FROM usage_totals WHERE owner=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // SELECT * gives no fixed column order, so each index is looked up by name, and a missing
        // column throws.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfForegroundMillis: Int = getColumnIndexOrThrow(_stmt, "foregroundMillis")
        val _columnIndexOfLaunches: Int = getColumnIndexOrThrow(_stmt, "launches")
        val _columnIndexOfHelpedRecipients: Int = getColumnIndexOrThrow(_stmt, "helpedRecipients")
        val _columnIndexOfSeeded: Int = getColumnIndexOrThrow(_stmt, "seeded")
        val _result: StatisticTotals?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpForegroundMillis: Long
          _tmpForegroundMillis = _stmt.getLong(_columnIndexOfForegroundMillis)
          val _tmpLaunches: Long
          _tmpLaunches = _stmt.getLong(_columnIndexOfLaunches)
          val _tmpHelpedRecipients: Int?
          if (_stmt.isNull(_columnIndexOfHelpedRecipients)) {
            _tmpHelpedRecipients = null
          } else {
            _tmpHelpedRecipients = _stmt.getLong(_columnIndexOfHelpedRecipients).toInt()
          }
          val _tmpSeeded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSeeded).toInt()
          _tmpSeeded = _tmp != 0
          _result = StatisticTotals(_tmpOwner,_tmpForegroundMillis,_tmpLaunches,_tmpHelpedRecipients,_tmpSeeded)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
