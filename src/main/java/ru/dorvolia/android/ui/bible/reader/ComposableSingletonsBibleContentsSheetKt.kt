/*
 * Holds one composable lambda, run inside a lazy list item, that draws the "Текущая книга" text as
 * a muted, small label.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors

internal object ComposableSingletonsBibleContentsSheetKt {
  /**
   * The colour is fixed to DorvoliaColors.muted, but the typography is read from MaterialTheme
   * during composition, so it follows the active theme.
   */
  internal val currentBookLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Текущая книга",
        color = DorvoliaColors.muted,
        style = MaterialTheme.typography.labelMedium,
    )
  }
}
