/*
 * Supplies fixed composable content for the Bible bookmarks sheet: a header row with export
 * actions, sort-order labels, an empty-list hint, button labels and a comment field label. Each
 * receiver type limits where a lambda can be placed: LazyItemScope ones go into lazy list items,
 * RowScope ones into row-based slots such as button content, and plain ones anywhere. None of them
 * read state, so each is built once and shared.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.ui.reading.BookmarkExportActions

internal object ComposableSingletonsBibleBookmarksSheet {
  // <editor-fold desc="Heading">
  internal val bookmarksHeader: @Composable LazyItemScope.() -> Unit = {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) lets the title take all width left after the export actions are measured, which
      // pushes those actions to the row's end.
      Text(
        "Закладки Библии",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.weight(1f),
      )
      // The export controls get a selection keyed "bible" and a phrase naming these bookmarks.
      BookmarkExportActions(
        BookmarkExportSelection("bible"),
        "закладки Библии",
      )
    }
  }
  // </editor-fold>

  // <editor-fold desc="Item: Newest first">
  internal val newestFirstLabel: @Composable () -> Unit = { Text("Сначала новые") }
  // </editor-fold>

  // <editor-fold desc="Item: Oldest first">
  internal val oldestFirstLabel: @Composable () -> Unit = { Text("Сначала старые") }
  // </editor-fold>

  // <editor-fold desc="Line hint">
  internal val emptyBookmarksText: @Composable LazyItemScope.() -> Unit = {
    Text("Нажмите на стих, чтобы добавить закладку с комментарием.")
  }
  // </editor-fold>

  // <editor-fold desc="More">
  internal val moreLabel: @Composable RowScope.() -> Unit = { Text("Ещё") }
  // </editor-fold>

  // <editor-fold desc="Cancel">
  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
  // </editor-fold>

  // <editor-fold desc="Save">
  internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }
  // </editor-fold>

  // <editor-fold desc="Label comment">
  internal val bookmarkCommentLabel: @Composable () -> Unit = { Text("Комментарий к закладке") }
  // </editor-fold>
}
