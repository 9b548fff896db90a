/*
 * A page of HomeItems with continuation data: hasMore, nullable next offset and cursor, and a
 * partial flag.
 */
package ru.dorvolia.android.data.home

data class HomeFeedPage(
    val items: List<HomeItem>,
    val hasMore: Boolean,
    val nextOffset: Int?,
    val nextCursor: String?,
    val partial: Boolean,
)
