/*
 * Aggregated local statistics: open counts per kind, foreground milliseconds, launches, shelf
 * counts and annotation totals.
 */
package ru.dorvolia.android.data.usage

import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals

data class LocalStatistics(
    val opened: Map<LocalStatisticKind, Int> = emptyMap(),
    val foregroundMillis: Long = 0,
    val launches: Long = 0,
    val helpedRecipients: Int? = null,
    val shelves: Map<LibraryShelf, Int> = emptyMap(),
    val annotations: ReaderAnnotationTotals = ReaderAnnotationTotals(),
)
