/*
 * Collects visible item indexes from a flow and asks the view model for the next feed page once
 * the list has been scrolled and nears its end.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreOnScroll(
    private val listState: LazyListState,
    private val homeViewModel: HomeViewModel,
    private val state: State<HomeUiState>,
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
    val home = state.value
    // A list still at its top (index 0, offset 0) never loads more. With 20 items, an index of 17
    // or above triggers loadMore.
    val scrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
    if (!scrolled || home.feedLoading || home.feedError != null || !home.hasMore) return
    // Load the next page once the visible index is within the last three items.
    if (index >= listState.layoutInfo.totalItemsCount - 3) homeViewModel.loadMore()
    }
}
