/*
 * Stores editorial notifications in SQLite and moves each one through delivery and opening states.
 * A new row enters with INSERT OR IGNORE. pending() lists rows that nobody has claimed or
 * received; claimNotification reserves one, received records its receipt and receivedAcknowledged
 * confirms that receipt. Openings are recorded by opened and confirmed by openedAcknowledged.
 * receipts() returns rows whose receipt or opening still awaits confirmation. All reads pass
 * through readAll, which turns the state columns back into the entity's flags, and the
 * single-statement updates share the private update helper.
 */
package ru.dorvolia.android.data.notifications

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Generated-style DAO for app_notifications. The table keeps delivery state in its own columns;
 * AppNotification's flags are read from them: a receipt is pending while received_at is set and
 * canonical_received is 0, an opening is pending while read_acknowledged_at is set and
 * canonical_opened is 0.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppNotification: EntityInsertAdapter<AppNotification>
  init {
    this.__db = __db
    this.__insertAdapterOfAppNotification = object : EntityInsertAdapter<AppNotification>() {
      // Twelve placeholders cover the entity's values, and the five other delivery columns are
      // written as literals, so a fresh row has no claim, seq 0 and pushed 0. An id that already
      // exists keeps its row, and insertAndReturnId then returns -1.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `app_notifications` (`id`,`title`,`body`,`url`,`image_url`,`category`,`published_at`,`expires_at`,`received_at`,`read_acknowledged_at`,`delivery_acknowledged_at`,`canonical_received`,`canonical_opened`,`seq`,`notified_at`,`pushed`,`acknowledged_at`) VALUES (?,?,?,?,?,?,?,?,?,?,NULL,?,?,0,NULL,0,NULL)"

      protected override fun bind(statement: SQLiteStatement, entity: AppNotification) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        statement.bindText(4, entity.url)
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) statement.bindNull(5) else statement.bindText(5, _tmpImageUrl)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.publishedAt)
        statement.bindLong(8, entity.expiresAt)
        val _tmpReceivedAt: Long? = entity.receivedAt
        if (_tmpReceivedAt == null) statement.bindNull(9) else statement.bindLong(9, _tmpReceivedAt)
        // Only a pending opening keeps its time here; a confirmed one is recorded as canonical.
        val _tmpReadAt: Long? = entity.readAt.takeIf { entity.openedPending }
        if (_tmpReadAt == null) statement.bindNull(10) else statement.bindLong(10, _tmpReadAt)
        // A receipt that the entity marks as pending is stored with canonical_received 0 and so
        // shows up in receipts(). For example, receivedAt 100 with receivedPending true stores 100
        // and 0, and the row reads back as pending.
        statement.bindLong(11, if (entity.receivedAt != null && !entity.receivedPending) 1L else 0L)
        // For readAt 500, openedPending false and publishedAt 300, this stores NULL and 1, and
        // readAll gives back readAt 300. The entity's notified flag is not bound, so after insert
        // it reads back true only when receivedAt was set.
        statement.bindLong(12, if (entity.readAt != null && !entity.openedPending) 1L else 0L)
      }
    }
  }

  /**
   * createFlow watches app_notifications and reruns the query when Room's invalidation tracker
   * reports a change to that table, each time emitting the newest limit rows by publication time.
   */
  public override fun observe(limit: Int): Flow<List<AppNotification>> {
    val _sql: String = "SELECT * FROM app_notifications ORDER BY published_at DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("app_notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * id is the table's primary key, so at most one row comes back, and a missing id gives null.
   */
  public override suspend fun `get`(id: Long): AppNotification? {
    val _sql: String = "SELECT * FROM app_notifications WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(`value`: AppNotification): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppNotification.insertAndReturnId(_connection, `value`)
  }

  /**
   * Whatever statements the base class's save runs share one transaction, so they commit together
   * or not at all.
   */
  public override suspend fun save(`value`: AppNotification): Unit = performInTransactionSuspending(__db) {
    super.save(`value`)
  }

  public override suspend fun content(
    id: Long,
    title: String,
    body: String,
    url: String,
    image: String?,
    category: String,
    published: Long,
    expires: Long,
    received: Long?,
  ) {
    // Rewrites the displayed fields only and leaves the state columns alone. COALESCE keeps the
    // stored received_at when received is null: a row holding 100 stays 100 for null and becomes
    // 200 for 200. An unknown id changes nothing and raises no error.
    val _sql: String = "UPDATE app_notifications SET title = ?, body = ?, url = ?,\n        image_url = ?, category = ?, published_at = ?,\n        expires_at = ?, received_at = COALESCE(?, received_at)\n        WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, title)
        _stmt.bindText(2, body)
        _stmt.bindText(3, url)
        if (image == null) _stmt.bindNull(4) else _stmt.bindText(4, image)
        _stmt.bindText(5, category)
        _stmt.bindLong(6, published)
        _stmt.bindLong(7, expires)
        if (received == null) _stmt.bindNull(8) else _stmt.bindLong(8, received)
        _stmt.bindLong(9, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pending(): List<AppNotification> {
    // A row leaves this list once it is received or claimed; rows come oldest publication first,
    // with id breaking ties, at most 20 per call.
    val _sql: String = "SELECT * FROM app_notifications WHERE received_at IS NULL\n        AND delivery_acknowledged_at IS NULL ORDER BY published_at,id LIMIT 20"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun receipts(limit: Int): List<AppNotification> {
    // A row matches while either its receipt or its opening awaits confirmation, so one row can
    // carry both; the ordering is the same as in pending().
    val _sql: String = "SELECT * FROM app_notifications WHERE (received_at IS NOT NULL AND canonical_received = 0)\n        OR (read_acknowledged_at IS NOT NULL AND canonical_opened = 0) ORDER BY published_at, id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The claim time comes from SQLite's clock, whole seconds from strftime('%s','now') times 1000.
   * The WHERE guard makes the claim exclusive: a second call for the same id returns 0.
   */
  public override suspend fun claimNotification(id: Long): Int = update("UPDATE app_notifications SET delivery_acknowledged_at = (strftime('%s','now') * 1000) WHERE id = ? AND received_at IS NULL AND delivery_acknowledged_at IS NULL", id)

  /**
   * Records only the first receipt and drops any claim. canonical_received 0 puts the row into
   * receipts(), and a repeat call returns 0.
   */
  public override suspend fun received(id: Long, now: Long): Int = update("UPDATE app_notifications SET received_at = ?, canonical_received = 0, delivery_acknowledged_at = NULL WHERE id = ? AND received_at IS NULL", now, id)

  /**
   * received_at stays set, so the row still reads as notified and stays out of pending(); the
   * changed-row count is discarded.
   */
  public override suspend fun receivedAcknowledged(id: Long) {
    update("UPDATE app_notifications SET canonical_received = 1, delivery_acknowledged_at = NULL WHERE id = ?", id)
  }

  /**
   * Keeps the first opening time, so a second call returns 0 while that time is stored. After
   * openedAcknowledged clears it, a later call stores a time again, but with canonical_opened
   * already 1 the row stays out of receipts().
   */
  public override suspend fun opened(id: Long, now: Long): Int = update("UPDATE app_notifications SET read_acknowledged_at = ? WHERE id = ? AND read_acknowledged_at IS NULL", now, id)

  public override suspend fun openedAcknowledged(id: Long) {
    // Once read_acknowledged_at is cleared, readAll falls back to published_at for readAt.
    update("UPDATE app_notifications SET canonical_opened = 1, read_acknowledged_at = NULL WHERE id = ?", id)
  }

  /**
   * Runs one UPDATE with its Long arguments bound in order and returns the changed row count.
   */
  private suspend fun update(_sql: String, vararg args: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Arguments bind to positions 1 to n in the order given, so each call site passes them in
      // placeholder order; received passes now and then id, for received_at = ? and id = ?.
      args.forEachIndexed { _index, _arg -> _stmt.bindLong(_index + 1, _arg) }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Columns are looked up by name, so the column order of SELECT * does not matter.
   */
  private fun readAll(_stmt: SQLiteStatement): List<AppNotification> {
    // Only these thirteen columns are read, so seq, notified_at, pushed and acknowledged_at never
    // reach the entity.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "published_at")
    val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
    val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
    val _columnIndexOfReadAcknowledgedAt: Int = getColumnIndexOrThrow(_stmt, "read_acknowledged_at")
    val _columnIndexOfDeliveryAcknowledgedAt: Int = getColumnIndexOrThrow(_stmt, "delivery_acknowledged_at")
    val _columnIndexOfCanonicalReceived: Int = getColumnIndexOrThrow(_stmt, "canonical_received")
    val _columnIndexOfCanonicalOpened: Int = getColumnIndexOrThrow(_stmt, "canonical_opened")
    val _result: MutableList<AppNotification> = mutableListOf()
    while (_stmt.step()) {
      val _tmpPublishedAt: Long = _stmt.getLong(_columnIndexOfPublishedAt)
      val _tmpReceivedAt: Long? = if (_stmt.isNull(_columnIndexOfReceivedAt)) null else _stmt.getLong(_columnIndexOfReceivedAt)
      val _tmpOpenedAt: Long? = if (_stmt.isNull(_columnIndexOfReadAcknowledgedAt)) null else _stmt.getLong(_columnIndexOfReadAcknowledgedAt)
      val _tmpCanonicalOpened: Boolean = _stmt.getLong(_columnIndexOfCanonicalOpened).toInt() != 0
      // notified counts a claim as well as a receipt, so a claimed row not yet received reads as
      // notified. receivedPending is true for received_at 100 with canonical_received 0 and turns
      // false after receivedAcknowledged.
      _result.add(AppNotification(
        id = _stmt.getLong(_columnIndexOfId),
        title = _stmt.getText(_columnIndexOfTitle),
        body = _stmt.getText(_columnIndexOfBody),
        url = _stmt.getText(_columnIndexOfUrl),
        imageUrl = if (_stmt.isNull(_columnIndexOfImageUrl)) null else _stmt.getText(_columnIndexOfImageUrl),
        category = _stmt.getText(_columnIndexOfCategory),
        publishedAt = _tmpPublishedAt,
        expiresAt = _stmt.getLong(_columnIndexOfExpiresAt),
        // Once the opening is confirmed its time is gone; the publication time stands in.
        readAt = _tmpOpenedAt ?: _tmpPublishedAt.takeIf { _tmpCanonicalOpened },
        notified = _tmpReceivedAt != null || !_stmt.isNull(_columnIndexOfDeliveryAcknowledgedAt),
        receivedPending = _tmpReceivedAt != null && _stmt.getLong(_columnIndexOfCanonicalReceived).toInt() == 0,
        openedPending = _tmpOpenedAt != null && !_tmpCanonicalOpened,
        receivedAt = _tmpReceivedAt,
      ))
    }
    return _result
  }

  public companion object {
    /**
     * No column needs a type converter, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
