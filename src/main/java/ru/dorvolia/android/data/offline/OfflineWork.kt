/*
 * Pairs a work page with its offline entries and cover, computing visible entries once at
 * construction.
 */
package ru.dorvolia.android.data.offline

import ru.dorvolia.android.data.work.WorkPage

data class OfflineWork(
	val page: WorkPage,
	val entries: List<OfflineEntry>,
	val cover: Any?,
) {
	val visibleEntries: List<OfflineEntry> = orderedVisibleEntries(page, entries)
}
