package ru.dorvolia.android.ui.media

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState

// Scrolls to the item after the current one, shifted by the anchor's offset.
private suspend fun scrollToAnchor(listState: LazyListState, info: LazyListItemInfo, anchor: MediaTopicAnchor) {
  // With item index 5 and anchor offset 2, scrolling targets item 8.
  listState.animateScrollToItem(index = info.index + 1 + anchor.offset)
}
