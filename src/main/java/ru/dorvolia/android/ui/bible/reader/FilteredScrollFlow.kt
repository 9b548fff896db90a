package ru.dorvolia.android.ui.bible.reader

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Пропускает дальше только те скролл-значения, на которых прокрутка
 * уже не идёт.
 *
 * source: snapshotFlow { scrollPosition(...) }
 * target: collect { (isScrolling, (firstIndex, firstOffset)) -> ... }
 */
internal class FilteredScrollFlow(
    private val source: Flow<Pair<Boolean, Pair<Int, Int>>>,
) : Flow<Pair<Boolean, Pair<Int, Int>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Pair<Int, Int>>>) {
        source.collect { value ->
            val (scrolling, _) = value
            // Values that arrive while a scroll is in progress are dropped, not held back, so only
            // settled positions reach the collector.
            if (!scrolling) collector.emit(value)
        }
    }
}
