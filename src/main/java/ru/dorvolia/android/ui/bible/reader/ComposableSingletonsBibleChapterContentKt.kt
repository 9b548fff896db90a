/*
 * Holds a single composable lambda that draws the fixed "Читать отрывок" text for any slot
 * expecting RowScope content.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBibleChapterContentKt {
  internal val readPassageLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Читать отрывок")
  }
}
