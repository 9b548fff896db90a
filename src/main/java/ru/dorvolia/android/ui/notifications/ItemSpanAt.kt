/*
 * Converts a per-item grid span function into one that takes a span scope and an index, so callers
 * work with positions instead of notifications.
 */
package ru.dorvolia.android.ui.notifications

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.dorvolia.android.data.notifications.AppNotification

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<AppNotification>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, and only the index is resolved to its notification.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
