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

/**
 * These lambdas are shared by the bookmarks sheet. Their receivers limit where they can run:
 * LazyItemScope ones only inside a lazy list item, RowScope ones only inside a Row, such as button
 * content.
 */
internal object ComposableSingletonsBibleBookmarksSheet {
  // <editor-fold desc="Heading">
  internal val `lambda$-854081905`: @Composable LazyItemScope.() -> Unit = {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) makes the title fill the leftover width, which pushes the export actions to the
      // row's end.
      Text(
        "Закладки Библии",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.weight(1f),
      )
      // The export selection is keyed "bible", matching this sheet's Bible bookmarks.
      BookmarkExportActions(
        BookmarkExportSelection("bible"),
        "закладки Библии",
      )
    }
  }
  // </editor-fold>

  // <editor-fold desc="Item: Newest first">
  internal val `lambda$-82292451`: @Composable () -> Unit = { Text("Сначала новые") }
  // </editor-fold>

  // <editor-fold desc="Item: Oldest first">
  internal val `lambda$-559002284`: @Composable () -> Unit = { Text("Сначала старые") }
  // </editor-fold>

  // <editor-fold desc="Line hint">
  internal val `lambda$2031535338`: @Composable LazyItemScope.() -> Unit = {
    Text("Нажмите на стих, чтобы добавить закладку с комментарием.")
  }
  // </editor-fold>

  // <editor-fold desc="More">
  internal val `lambda$-1908097282`: @Composable RowScope.() -> Unit = { Text("Ещё") }
  // </editor-fold>

  // <editor-fold desc="Cancel">
  internal val `lambda$143660591`: @Composable RowScope.() -> Unit = { Text("Отмена") }
  // </editor-fold>

  // <editor-fold desc="Save">
  internal val `lambda$1931530413`: @Composable RowScope.() -> Unit = { Text("Сохранить") }
  // </editor-fold>

  // <editor-fold desc="Label comment">
  internal val `lambda$-1416714811`: @Composable () -> Unit = { Text("Комментарий к закладке") }
  // </editor-fold>
}
