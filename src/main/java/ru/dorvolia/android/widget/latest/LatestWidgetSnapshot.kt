/*
 * Holds one source's cached feed page; unless given, nextOffset equals the item count, and failed
 * and hasMore are false.
 */
package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomePublicationSection

data class LatestWidgetSnapshot(
    val source: HomePublicationSection,
    val items: List<LatestWidgetItem>,
    val savedAt: Long,
    val failed: Boolean = false,
    val nextOffset: Int = items.size,
    val hasMore: Boolean = false,
)
