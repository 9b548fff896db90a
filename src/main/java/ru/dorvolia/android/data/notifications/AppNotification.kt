/*
 * Immutable notification record; the read and received times default to null, and the notified and
 * pending flags default to false.
 */
package ru.dorvolia.android.data.notifications

data class AppNotification(
    val id: Long,
    val title: String,
    val body: String,
    val url: String,
    val imageUrl: String?,
    val category: String,
    val publishedAt: Long,
    val expiresAt: Long,
    val readAt: Long? = null,
    val notified: Boolean = false,
    val receivedPending: Boolean = false,
    val openedPending: Boolean = false,
    val receivedAt: Long? = null,
)
