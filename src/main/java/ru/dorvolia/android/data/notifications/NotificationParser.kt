/*
 * Turns push payloads and history JSON into AppNotification values, returning null instead of
 * throwing whenever a required field is missing or out of range. Both entry points feed the same
 * private parse, which checks id, title, body, link, category and the publish/expiry pair in turn;
 * fromJson then adds the optional received time. safeUrl serves two links: the primary link must
 * pass it, while an image link that fails is simply dropped.
 */
package ru.dorvolia.android.data.notifications

import java.net.URI
import java.time.Instant

import org.json.JSONObject

object NotificationParser {
    fun fromPush(data: Map<String, String>): AppNotification? = parse(
        id = data["message_id"], title = data["title"], body = data["body"], primary = data["url"],
        image = data["image_url"], category = data["category"], published = data["sent_at"],
        expires = data["expires_at"],
    )

    /**
     * optString yields an empty string for absent keys, so parse sees "" rather than null: an
     * empty id fails toLongOrNull and an empty image fails safeUrl. An unparsable received_at
     * leaves receivedAt null.
     */
    fun fromJson(json: JSONObject): AppNotification? = parse(
        id = json.optString("id"), title = json.optString("title"), body = json.optString("body"),
        primary = json.optString("url"), image = json.optString("image_url"),
        category = json.optString("category"), published = json.optString("published_at"),
        expires = json.optString("expires_at"),
    )?.copy(receivedAt = runCatching { Instant.parse(json.optString("received_at")).toEpochMilli() }.getOrNull())

    // Only absolute https links with a host and without user info are accepted.
    fun safeUrl(raw: String?): String? = try {
        // Text over 2,048 characters is refused before parsing, and URI syntax errors end in the
        // catch.
        if (raw == null || raw.length > 2_048) return null
        val uri = URI(raw)
        if (uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null) uri.toASCIIString() else null
    } catch (e: Exception) {
        null
    }

    private fun parse(
        id: String?,
        title: String?,
        body: String?,
        primary: String?,
        image: String?,
        category: String?,
        published: String?,
        expires: String?,
    ): AppNotification? = try {
        // Ids must be positive and fit into 32 bits.
        val eventId = id?.toLongOrNull()?.takeIf { it in 1..<(1L shl 32) } ?: return null
        val visibleTitle = title?.takeIf { it.isNotBlank() && it.length <= 120 } ?: return null
        val visibleBody = body?.takeIf { it.isNotBlank() && it.length <= 1_200 } ?: return null
        val destination = safeUrl(primary) ?: return null
        // A null category fails this check, so category!! below cannot throw.
        if (category !in setOf("media", "fund", "announcements")) return null
        // Instant.parse throws on null or malformed text, and the catch turns that into a null
        // result.
        val publishedAt = Instant.parse(published).toEpochMilli()
        val expiresAt = Instant.parse(expires).toEpochMilli()
        // Equal timestamps are rejected too: published and expires both at 1000 ms give expiresAt
        // <= publishedAt.
        if (expiresAt <= publishedAt) return null
        AppNotification(
            id = eventId, title = visibleTitle, body = visibleBody, url = destination,
            imageUrl = safeUrl(image), category = category!!, publishedAt = publishedAt,
            expiresAt = expiresAt,
        )
    } catch (e: Exception) {
        null
    }
}
