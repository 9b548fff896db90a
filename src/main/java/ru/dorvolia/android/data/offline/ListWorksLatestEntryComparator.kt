/*
 * Orders works newest first by the latest addedAt among their entries; a work without entries
 * counts as 0.
 */
package ru.dorvolia.android.data.offline

internal class ListWorksLatestEntryComparator<T> : Comparator<OfflineWork> {
    override fun compare(
        a: OfflineWork?,
        b: OfflineWork?,
    ): Int = compareValues(
        b!!.entries.maxOfOrNull { it.addedAt } ?: 0L,
        a!!.entries.maxOfOrNull { it.addedAt } ?: 0L,
    )
}
