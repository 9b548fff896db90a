/*
 * Holds one fixed Russian button label as a RowScope composable lambda, ready for a button's
 * content slot.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons */
object ComposableSingletonsPdfSettingsSheet {
  internal val resetAppearanceLabel: @Composable RowScope.() -> Unit = {
    Text("Сбросить оформление")
  }
}
