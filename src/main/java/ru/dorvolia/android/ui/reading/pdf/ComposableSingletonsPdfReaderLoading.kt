/*
 * Holds three fixed Russian button labels as composable lambdas with a RowScope receiver, the
 * shape that Material 3 button content slots take.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons */
object ComposableSingletonsPdfReaderLoading {
  internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить")
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
  }
}
