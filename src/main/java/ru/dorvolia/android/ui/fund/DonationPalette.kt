/*
 * Gives the fundraising screens their colors, mostly taken from DorvoliaColors.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Цветовая палитра экранов сбора денег.
 */
object DonationPalette {
    val accent: Color get() = DorvoliaColors.gold

    /**
     * Read only in composition; chooses between two fixed colors by DorvoliaColors.darkMode.
     */
    val soft: Color
        @Composable
        get() = if (DorvoliaColors.darkMode) {
            Color(0xFF3B3521)
        } else {
            Color(0xFFFFF8DF)
        }

    val ink: Color @Composable get() = DorvoliaColors.ink
}
