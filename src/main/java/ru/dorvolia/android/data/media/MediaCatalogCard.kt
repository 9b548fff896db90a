/*
 * Holds one media catalog entry and turns it into a generic home-feed item whose badge and type
 * follow from the audio, video and book flags.
 */
package ru.dorvolia.android.data.media

import ru.dorvolia.android.data.home.HomeItem

data class MediaCatalogCard(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val hasAudio: Boolean,
    val hasVideo: Boolean,
    val hasBooks: Boolean,
    val lastUsedAt: Long? = null,
    val foreignAgentNotice: String? = null,
) {
    fun homeItem() = HomeItem(
        id = "media:$id",
        section = "media",
        title = title,
        subtitle = subtitle,
        imageUrl = imageUrl,
        description = null,
        webUrl = "/media/work/$id",
        date = null,
        badge = when {
            // Checked first so a card with both video and audio gets the combined badge; after
            // that video outranks audio, and audio outranks books.
            hasVideo && hasAudio -> "Аудио и видео"
            hasVideo -> "Видео"
            hasAudio -> "Аудио"
            hasBooks -> "Книга"
            else -> "Медиатека"
        },
        type = when {
            // A card flagged for all three kinds gets the type video.
            hasVideo -> "video"
            hasAudio -> "audio"
            hasBooks -> "book"
            else -> null
        },
        hasAudio = hasAudio,
        hasVideo = hasVideo,
        hasBook = hasBooks,
        foreignAgentNotice = foreignAgentNotice,
    )
}
