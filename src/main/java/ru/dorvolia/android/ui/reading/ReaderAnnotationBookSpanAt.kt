/*
 * Turns a span function over items into the grid's per-index span callback. It looks up the pair
 * at each index and passes the span scope through unchanged.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

class ReaderAnnotationBookSpanAt(
    private val span: (LazyGridItemSpanScope, Pair<ReaderAnnotationBook, Boolean>) -> GridItemSpan,
    private val items: List<Pair<ReaderAnnotationBook, Boolean>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(s: LazyGridItemSpanScope, i: Int) = span(s, items[i]) }
