/*
 * Maps a library item to a home card, building it from the work page found under the item's work
 * id and then applying the resolved artwork map.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.work.WorkPage

internal class MineCardMapper(
    private val pages: Map<Long, WorkPage>,
    private val resolvedArtwork: Map<Long, String>,
) : (LibraryItem) -> HomeItem {
    /**
     * When the work id has no page, mineCard receives null.
     */
    override fun invoke(it: LibraryItem): HomeItem =
        it.mineCard(pages[it.workId]).withArtwork(resolvedArtwork)
}
