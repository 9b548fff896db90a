/*
 * Watches the pager's settled page and scroll flag together with the loaded-page counters. Each
 * change goes to one PagerWindowCollector, which also gets the layout inputs it needs. load
 * suspends for as long as the collection runs.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/** Следит за устоявшейся страницей, прокруткой и числом загруженных страниц и передаёт их сборщику. */
private class ReaderPagerSnapshotLoader(
    private val pager: PagerState,
    private val lastLoaded: MutableIntState,
    private val pages: MutableState<List<ReaderPage>?>,
    private val sections: List<IntRange>,
    private val rows: List<ReaderRow>,
    private val height: Int,
    private val spacing: Int,
    private val measureLines: (String, Boolean) -> List<ReaderLine>,
    private val formattedMeasure: (ReaderRow, Int, Int) -> List<ReaderLine>,
    private val rebasing: MutableState<Boolean>,
    private val failure: MutableState<Boolean>,
) {
    suspend fun load() {
        // snapshotFlow reruns the block whenever a state it read changes, and emits only values
        // unequal to the last one, so an unchanged triple is not sent again.
        val source = snapshotFlow {
            // A null page list counts as size 0, giving pairs such as 3 to 0.
            Triple(
                pager.settledPage,
                pager.isScrollInProgress,
                lastLoaded.intValue to (pages.value?.size ?: 0),
            )
        }
        source.collect(
            PagerWindowCollector(
                pager,
                sections,
                rows,
                height,
                spacing,
                measureLines,
                formattedMeasure,
                pages,
                lastLoaded,
                rebasing,
                failure,
            ),
        )
    }
}
