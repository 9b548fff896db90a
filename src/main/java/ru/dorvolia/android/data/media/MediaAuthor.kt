/*
 * Holds one author's profile, where every field except id and name may be null.
 */
package ru.dorvolia.android.data.media

data class MediaAuthor(
    val id: Long,
    val name: String,
    val summary: String?,
    val imageUrl: String?,
    val worksCount: Int?,
    val biography: String?,
    val foreignAgentNotice: String? = null,
)
