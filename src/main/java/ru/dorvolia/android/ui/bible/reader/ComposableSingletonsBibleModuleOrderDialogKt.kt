package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirm label and title for module ordering; they capture nothing, so each instance is shared.
 */
internal object ComposableSingletonsBibleModuleOrderDialogKt {
  internal val lambda_924021229: @Composable RowScope.() -> Unit = {
    Text(text = "Готово")
  }

  internal val lambda_399730124: @Composable () -> Unit = {
    Text(text = "Порядок модулей")
  }
}
