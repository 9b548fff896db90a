/*
 * Describes a media category with optional details and nested child categories, forming a tree.
 */
package ru.dorvolia.android.data.media

data class MediaCategory(
    val id: Long,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    val children: List<MediaCategory>,
    val href: String? = null,
)
