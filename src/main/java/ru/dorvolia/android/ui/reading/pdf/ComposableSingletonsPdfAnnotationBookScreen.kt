/*
 * Holds fixed composable lambdas for a back icon and three Russian button labels, created once as
 * object fields so callers reuse one instance.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons */
object ComposableSingletonsPdfAnnotationBookScreen {
  /**
   * The second argument is the icon's content description, read out by accessibility services.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val understoodLabel: @Composable RowScope.() -> Unit = {
    Text("Понятно")
  }
}
