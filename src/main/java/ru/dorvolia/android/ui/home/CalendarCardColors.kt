/*
 * Exposes two theme colors through @Composable getters, so they can only be read from composable
 * code and read DorvoliaColors again on every access.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Цвета карточки календаря, взятые из цветов темы. */
object CalendarCardColors {

    val accent: Color
        @Composable get() = DorvoliaColors.ink

    val soft: Color
        @Composable get() = DorvoliaColors.softSurface
}
