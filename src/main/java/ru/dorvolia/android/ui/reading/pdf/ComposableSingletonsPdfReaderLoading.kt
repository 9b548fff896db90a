package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons */
object ComposableSingletonsPdfReaderLoading {
  /**
   * None of these lambdas capture anything, so each instance stays identical across callers and
   * recompositions.
   */
  internal val `lambda$_2137005027`: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val `lambda$_1051631167`: @Composable RowScope.() -> Unit = {
    Text("Повторить")
  }

  internal val `lambda$915684162`: @Composable RowScope.() -> Unit = {
    Text("Назад")
  }
}
