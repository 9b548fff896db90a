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
   * Second argument is the accessibility content description; null would leave this back icon
   * unannounced.
   */
  internal val `lambda$462851817`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
  }

  /**
   * Captures no state, so this one stored instance can serve every caller.
   */
  internal val `lambda$1172228563`: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal val `lambda$1517056725`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$_1787918517`: @Composable RowScope.() -> Unit = {
    Text("Понятно")
  }
}
