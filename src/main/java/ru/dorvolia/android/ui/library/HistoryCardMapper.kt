/*
 * Builds a home card from a history entry, passing the entry's work page (null when its work id is
 * null or not in the map), then applies the resolved artwork map.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.work.WorkPage

internal class HistoryCardMapper(
    private val pages: Map<Long, WorkPage>,
    private val resolvedArtwork: Map<Long, String>,
) : (ru.dorvolia.android.data.history.HistoryEntry) -> HomeItem {
    override fun invoke(entry: ru.dorvolia.android.data.history.HistoryEntry): HomeItem =
        entry.mineCard(pages[entry.workId]).withArtwork(resolvedArtwork)
}
