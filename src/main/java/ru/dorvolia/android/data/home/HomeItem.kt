/*
 * Describes one home-screen entry as an immutable value, with defaults on its trailing fields.
 */
package ru.dorvolia.android.data.home

/**
 * workId defaults from id only in the media section: id "media:42" with section "media" gives 42,
 * while "media:0", "media:x" or any other section gives null.
 */
data class HomeItem(
    val id: String,
    val section: String,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val imageUrl: String?,
    val webUrl: String?,
    val badge: String?,
    val date: String?,
    val type: String?,
    val hasAudio: Boolean = false,
    val hasVideo: Boolean = false,
    val hasBook: Boolean = false,
    val workId: Long? = id.removePrefix("media:").toLongOrNull()?.takeIf { section == "media" && it > 0L },
    val fileId: Long? = null,
    val fileKind: String? = null,
    val workTitle: String? = null,
    val collectionImageUrl: String? = null,
    val publicationTextPosition: PublicationTextPosition? = null,
    val fundImmediate: Boolean = false,
    val foreignAgentNotice: String? = null
)
