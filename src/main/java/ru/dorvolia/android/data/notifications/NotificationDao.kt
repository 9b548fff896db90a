/*
 * Room access to app_notifications, tracking each row through receipt, opening and server
 * confirmation. save keeps an existing row and overwrites its content. pending lists rows neither
 * received nor claimed. claimNotification lets exactly one caller claim such a row. received and
 * opened stamp a row once. receipts lists rows still awaiting confirmation, and the two
 * acknowledged methods set the canonical flags that take a row out of that list.
 */
package ru.dorvolia.android.data.notifications

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao abstract class NotificationDao {
    /**
     * Newest first, capped at limit rows.
     */
    @Query("SELECT * FROM app_notifications ORDER BY published_at DESC LIMIT :limit")
    abstract fun observe(limit: Int): Flow<List<AppNotification>>

    @Query("SELECT * FROM app_notifications WHERE id = :id")
    abstract suspend fun get(id: Long): AppNotification?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(value: AppNotification): Long

    @Query("""UPDATE app_notifications SET title = :title, body = :body, url = :url,
        image_url = :image, category = :category, published_at = :published,
        expires_at = :expires, received_at = COALESCE(:received, received_at)
        WHERE id = :id""")
    abstract suspend fun content(
        id: Long,
        title: String,
        body: String,
        url: String,
        image: String?,
        category: String,
        published: Long,
        expires: Long,
        received: Long?,
    )

    // Inserts the row if it is new, then refreshes its content either way
    @Transaction open suspend fun save(value: AppNotification) {
        // With IGNORE, an existing id is left untouched and Room returns -1, so the update below
        // is what refreshes content.
        insert(value)
        content(
            value.id,
            value.title,
            value.body,
            value.url,
            value.imageUrl,
            value.category,
            value.publishedAt,
            value.expiresAt,
            value.receivedAt,
        )
    }

    @Query("""SELECT * FROM app_notifications WHERE received_at IS NULL
        AND delivery_acknowledged_at IS NULL ORDER BY published_at,id LIMIT 20""")
    /**
     * At most 20 rows, oldest publication first, with id breaking ties.
     */
    abstract suspend fun pending(): List<AppNotification>

    /**
     * Rows whose receipt or opening the server has not confirmed yet, oldest first.
     */
    @Query("""SELECT * FROM app_notifications WHERE (received_at IS NOT NULL AND canonical_received = 0)
        OR (read_acknowledged_at IS NOT NULL AND canonical_opened = 0) ORDER BY published_at, id LIMIT :limit""")
    abstract suspend fun receipts(limit: Int): List<AppNotification>

    /**
     * Returns 1 only for the caller that claims the row; it returns 0 once the row is received or
     * already claimed. The stamp is in milliseconds, derived from SQLite's seconds.
     */
    @Query("UPDATE app_notifications SET delivery_acknowledged_at = (strftime('%s','now') * 1000) WHERE id = :id AND received_at IS NULL AND delivery_acknowledged_at IS NULL")
    abstract suspend fun claimNotification(id: Long): Int

    /**
     * Applies once per row and clears the receipt and claim markers so they are acknowledged
     * afresh.
     */
    @Query("UPDATE app_notifications SET received_at = :now, canonical_received = 0, delivery_acknowledged_at = NULL WHERE id = :id AND received_at IS NULL")
    abstract suspend fun received(id: Long, now: Long): Int

    /**
     * Clearing the claim is harmless here: received_at stays set, so pending still excludes the
     * row.
     */
    @Query("UPDATE app_notifications SET canonical_received = 1, delivery_acknowledged_at = NULL WHERE id = :id")
    abstract suspend fun receivedAcknowledged(id: Long)

    /**
     * Returns 1 on the first stamp and 0 while a stamp is present.
     */
    @Query("UPDATE app_notifications SET read_acknowledged_at = :now WHERE id = :id AND read_acknowledged_at IS NULL")
    abstract suspend fun opened(id: Long, now: Long): Int

    /**
     * After this, opened can stamp the row again because read_acknowledged_at is NULL, but
     * canonical_opened = 1 keeps the row out of receipts.
     */
    @Query("UPDATE app_notifications SET canonical_opened = 1, read_acknowledged_at = NULL WHERE id = :id")
    abstract suspend fun openedAcknowledged(id: Long)
}
