/*
 * Measures the first section, picks the window of pages around the initial cursor and publishes it
 * into pages. Any error except cancellation only sets the failure flag.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.android.data.storage.BoundedCache

internal suspend fun loadFirstSection(firstSection: Int, initial: ReaderCursor, pages: MutableState<List<ReaderPage>?>, measuredSections: BoundedCache<Int, List<ReaderPage>>, sections: List<IntRange>, rows: List<ReaderRow>, height: Int, spacing: Int, measureLines: (String, Boolean) -> List<ReaderLine>, formattedMeasure: (ReaderRow, Int, Int) -> List<ReaderLine>, lastLoaded: MutableIntState, failure: MutableState<Boolean>) {
    // Cancellation is rethrown so the coroutine can stop. Every other exception, including the one
    // thrown for an empty section, ends in failure being set.
    try {
        // Once pages holds a list, the call leaves it untouched and measures nothing.
        if (pages.value != null) return
        val measured = measureSection(measuredSections, sections, rows, height, spacing, measureLines, formattedMeasure, firstSection)
        // Throwing here routes an empty section into the same failure path as a measuring error.
        if (measured.isEmpty()) throw IllegalStateException("Нет текста в порции книги")
        val current = readerPageWindow(measured, measured.pageFor(initial)).first
        // lastLoaded changes to firstSection - 1 only when the window ends before the section's
        // final page. Otherwise it keeps its earlier value.
        pages.value = current; if (current.last() != measured.last()) lastLoaded.intValue = firstSection - 1
    } catch (error: CancellationException) { throw error } catch (_: Exception) { failure.value = true }
}
