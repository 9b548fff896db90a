/*
 * Immutable value for one block of content: typed, leveled, with styled text runs, optional image
 * and caption, and list marker.
 */
package ru.dorvolia.android.data.content

data class ContentBlock(
    val type: String,
    val level: Int,
    val runs: List<ContentRun>,
    val imageUrl: String?,
    val caption: String?,
    /** Маркер элемента списка. */
    val marker: String? = null,
)
