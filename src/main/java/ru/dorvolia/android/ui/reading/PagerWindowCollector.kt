/*
 * Keeps a sliding window of reader pages around the pager's position and grows it one section at a
 * time. On each emission with no scroll running, PagerWindowCollector appends the section after
 * lastLoaded when the settled page nears the end. It prepends earlier content when the current
 * page is among the first three and the window does not start at the document's beginning. Both
 * paths pass the larger list to applyWindow, which cuts it to a window, moves the pager to the
 * matching page, updates pages and lastLoaded, and keeps rebasing raised until a frame has passed.
 * Other errors set failure instead of propagating.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class PagerWindowCollector(
    private val pager: PagerState,
    private val sections: List<IntRange>,
    private val rows: List<ReaderRow>,
    private val height: Int,
    private val spacing: Int,
    private val measureLines: (String, Boolean) -> List<ReaderLine>,
    private val formattedMeasure: (ReaderRow, Int, Int) -> List<ReaderLine>,
    private val pages: MutableState<List<ReaderPage>?>,
    private val lastLoaded: MutableIntState,
    private val rebasing: MutableState<Boolean>,
    private val failure: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Boolean, Pair<Int, Int>>> {
    override suspend fun emit(triple: Triple<Int, Boolean, Pair<Int, Int>>) {
        try {
            // While a gesture or animated scroll runs, nothing is loaded, and the next emission
            // checks again.
            if (pager.isScrollInProgress) return
            val current = pager.settledPage
            // Load the next section once the reader is within three pages of the end.
            if (
                current >= (pages.value?.size ?: 0) - 3 &&
                lastLoaded.intValue < sections.lastIndex
            ) {
                // Example: with 10 pages and settled page 7, 7 >= 10 - 3 holds, so section
                // lastLoaded + 1 is measured up to its last row.
                val nextIndex = lastLoaded.intValue + 1
                var newPages: List<ReaderPage> = appendReaderSection(
                    rows,
                    pages.value ?: emptyList(),
                    sections[nextIndex].last,
                    height,
                    spacing,
                    measureLines,
                    formattedMeasure,
                )
                lastLoaded.intValue = nextIndex
                // Appending leaves earlier indices unchanged, so the current page index still
                // points at the same page.
                applyWindow(
                    newPages = newPages,
                    pageIndex = pager.currentPage,
                    sections,
                    lastLoaded,
                    pager,
                    rebasing,
                    pages,
                    rows,
                )
            }

            val pageList = pages.value ?: emptyList()
            // An empty list makes first() throw, and the catch below turns that into the failure
            // flag.
            val cursor = pageList.first().cursor
            if ((pager.currentPage <= 2) && (cursor.row > 0 || cursor.character > 0)) {
                var section = sections.indexOfFirst { cursor.row in it }.coerceAtLeast(0)
                val paragraphStart = (rows[cursor.row] as? ReaderRow.Paragraph)?.start ?: 0
                // At the very start of a section the previous one has to be prepended.
                if (cursor.row == sections[section].first && cursor.character <= paragraphStart) {
                    // Example: a cursor on the first row of section 2, at or before its start
                    // offset, prepends section 1. Otherwise the partly loaded section 2 is
                    // completed from its first row.
                    section--
                }
                if (section >= 0) {
                    val newPages: List<ReaderPage> = prependReaderSection(
                        rows,
                        pageList,
                        sections[section].first,
                        height,
                        spacing,
                        measureLines,
                        formattedMeasure,
                    )
                    // This is read from the old list before it is replaced, so pageFor can find
                    // the same content in the new one.
                    val cursorPage = pageList[pager.currentPage].cursor
                    applyWindow(
                        newPages = newPages,
                        pageIndex = newPages.pageFor(cursorPage),
                        sections,
                        lastLoaded,
                        pager,
                        rebasing,
                        pages,
                        rows,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine can stop.
            throw error
        } catch (_: Exception) {
            failure.value = true
        }
    }
}

private suspend fun applyWindow(
    newPages: List<ReaderPage>,
    pageIndex: Int,
    sections: List<IntRange>,
    lastLoaded: androidx.compose.runtime.MutableIntState,
    pager: PagerState,
    rebasing: androidx.compose.runtime.MutableState<Boolean>,
    pages: androidx.compose.runtime.MutableState<List<ReaderPage>?>,
    rows: List<ReaderRow>,
) {
    val (window, target) = readerPageWindow(newPages, pageIndex)
    rebasing.value = true
    try {
        // The current offset fraction is kept, so the partial scroll offset is preserved while the
        // page index changes.
        pager.requestScrollToPage(target, pager.currentPageOffsetFraction)
        pages.value = window
        // When the window was trimmed, the last loaded section is the last one fully kept.
        if (window.size < newPages.size) {
            val last = window.last().pieces.last()
            val loadedSection = sections.indexOfFirst { last.row in it }.coerceAtLeast(0)
            val length = when (val row = rows[last.row]) {
                is ReaderRow.Paragraph -> row.end
                is ReaderRow.Heading -> row.document.chapter.title.length
            }
            // Example: if the kept window ends at the full last row of section 4, lastLoaded is 4.
            // If it stops inside section 4, lastLoaded is 3, so the next append measures section 4
            // again.
            lastLoaded.intValue = if (last.row == sections[loadedSection].last && last.end >= length) {
                loadedSection
            } else {
                loadedSection - 1
            }
        }
        // Suspends until the next frame, so rebasing stays true until then; finally clears it even
        // on cancellation.
        withFrameNanos {}
    } finally {
        rebasing.value = false
    }
}
