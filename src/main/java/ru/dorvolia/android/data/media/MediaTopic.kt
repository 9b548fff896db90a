/*
 * Topic tree node; resolveSiteRoute matches links by id or href.
 */
package ru.dorvolia.android.data.media

data class MediaTopic(
    val id: Long,
    val title: String,
    val summary: String?,
    val imageUrl: String?,
    val children: List<MediaTopic>,
    val href: String? = null
)
