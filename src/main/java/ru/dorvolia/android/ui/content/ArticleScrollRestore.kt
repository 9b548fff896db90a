package ru.dorvolia.android.ui.content

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import ru.dorvolia.android.data.content.ArticlePosition

internal suspend fun restoreArticleScroll(
    list: LazyListState,
    contentItems: Int,
    position: ArticlePosition?,
) {
    // Wait until the list reports all content items in its layout
    // before scrolling to the saved position.
    snapshotFlow { list.layoutInfo.totalItemsCount }
        .first { it == contentItems }

    // Restore only with a saved position and while the list still shows the first item, so a
    // scroll the user has already made is kept.
    val target = position?.takeIf { list.firstVisibleItemIndex == 0 } ?: return
    // Floor at 0, because with no items coerceIn(0, -1) would throw.
    val lastItem = (contentItems - 1).coerceAtLeast(0)
    list.scrollToItem(
        target.index.coerceIn(0, lastItem),
        target.offset,
    )
}
