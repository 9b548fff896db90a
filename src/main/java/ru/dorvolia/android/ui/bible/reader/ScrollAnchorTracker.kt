/*
 * Turns settled scroll positions of the list into verse numbers for RememberVerseCollector. A
 * snapshot flow reads the list position, and FilteredScrollFlow passes on only values where
 * scrolling has stopped. mapBibleAnchor then maps those values, and repeated results and the very
 * first result are dropped.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull

/**
 * Слушает скролл текущей позиции и определяет «главный» стих — тот, который
 * находится у верха viewport, и передаёт его в [RememberVerseCollector].
 * Пока идёт восстановление позиции, скролл не учитывается.
 */
internal class ScrollAnchorTracker(
    private val list: LazyListState,
    private val state: State<BibleReaderState>,
    private val layout: MutableState<TextLayoutResult?>,
    private val model: BibleReaderViewModel,
    private val joined: JoinedBibleText,
    private val textInsetPx: Float,
    private val restoring: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // state.value and layout.value are read once, when invoke starts, so the mapping keeps
        // those same values for the whole collection.
        FilteredScrollFlow(
            snapshotFlow {
                // Yields null while restoring, and filterNotNull drops it, so scrolling during a
                // restore is ignored.
                if (restoring.value) null
                else list.isScrollInProgress to (list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset)
            }
                .filterNotNull()
        )
            .mapBibleAnchor(
                state = state.value,
                joined = joined,
                layout = layout.value,
                textInsetPx = textInsetPx,
            )
            .distinctUntilChanged()
            // Пропускаем первое значение.
            .drop(1)
            .collect(RememberVerseCollector(model, state))
    }

}
