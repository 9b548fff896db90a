/*
 * Holds one parsed catalog page: its cards plus optional paging numbers and the surrounding
 * category, author and path context.
 */
package ru.dorvolia.android.data.media

data class MediaCatalogPage(
    val items: List<MediaCatalogCard>,
    val nextOffset: Int?,
    val total: Int?,
    val category: MediaCategory? = null,
    val children: List<MediaCategory> = emptyList(),
    val author: MediaAuthor? = null,
    val path: List<MediaCategoryPathItem> = emptyList(),
)
