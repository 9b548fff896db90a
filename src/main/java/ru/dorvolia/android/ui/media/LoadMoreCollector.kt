package ru.dorvolia.android.ui.media

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
  private val listState: LazyListState,
  private val model: MediaCatalogViewModel
) : FlowCollector<Int> {
  // Requests the next page once the emitted index reaches the last four items of the list.
  override suspend fun emit(value: Int) {
    val totalItemsCount = listState.layoutInfo.totalItemsCount
    // An empty list never loads more; with 20 items, emitted index 16 or higher calls loadMore.
    if (totalItemsCount > 0 && value >= totalItemsCount - 4) {
      model.loadMore()
    }
  }
}
