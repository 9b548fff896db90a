/*
 * Holds two composable lambdas: a row-scoped "Готово" label and a "Порядок модулей" title.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBibleModuleOrderDialogKt {
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Готово")
  }

  /**
   * Plain composable type with no receiver, so it fits slots that do not provide a RowScope.
   */
  internal val moduleOrderTitle: @Composable () -> Unit = {
    Text(text = "Порядок модулей")
  }
}
