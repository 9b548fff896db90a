/*
 * Holds one calendar item; links nests further entries, so items can form a tree.
 */
package ru.dorvolia.android.data.home

data class CalendarEntry(
    val title: String,
    val webUrl: String?,
    val description: String? = null,
    val links: List<CalendarEntry> = emptyList(),
    val imageUrl: String? = null,
    val foreignAgentNotice: String? = null
)
