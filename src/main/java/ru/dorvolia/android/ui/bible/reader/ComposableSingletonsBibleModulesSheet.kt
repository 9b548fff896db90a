/*
 * Holds fixed Russian UI labels as composable lambdas stored in object fields, so each lambda is
 * created once and every caller reuses the same instance as button content, a dialog title or a
 * field placeholder.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static composable lambdas used by the Bible modules sheet.
internal object ComposableSingletonsBibleModulesSheet {
    /**
     * The RowScope parameter fits row-content slots such as a button's, though the text ignores
     * it.
     */
    val deleteLabel: @Composable (RowScope) -> Unit =
    {
      Text(
        "Удалить",
      )
    }
    val cancelLabel: @Composable (RowScope) -> Unit =
    {
      Text(
        "Отмена",
      )
    }
    val readPassageLabel: @Composable (RowScope) -> Unit =
    {
      Text(
        "Читать отрывок",
      )
    }
    val findLabel: @Composable (RowScope) -> Unit =
    {
      Text(
        "Найти",
      )
    }
    /**
     * Takes no scope, matching slots like a dialog title.
     */
    val deleteBookmarkTitle: @Composable () -> Unit =
    {
      Text(
        "Удалить закладку?",
      )
    }
    val searchPlaceholder: @Composable () -> Unit =
    {
      Text(
        "Слово, фраза или ссылка",
      )
    }
}
