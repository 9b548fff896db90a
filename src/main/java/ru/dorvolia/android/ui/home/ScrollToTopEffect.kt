/*
 * A suspending effect that jumps the held list back to its first item.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToTopEffect(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // scrollToItem jumps without animation.
        listState.scrollToItem(0)
    }
}
