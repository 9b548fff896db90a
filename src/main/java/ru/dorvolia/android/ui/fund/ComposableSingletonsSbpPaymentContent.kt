/*
 * Stores the close text button's label as a reusable composable, drawn in the theme's gold ink.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Label of the close text button. */
internal val closeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The text is fixed, so each use shows the same label.
    Text("Закрыть", color = DorvoliaColors.goldInk)
}
