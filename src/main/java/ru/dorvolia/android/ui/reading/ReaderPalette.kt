package ru.dorvolia.android.ui.reading

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

data class ReaderPalette(
    val background: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
) {
    /** Тёмный фон меню для тёмной палитры, светлый для светлой. */
    val menuBackground: Color
        get() = if (background.luminance() < 0.4f) {
            // A background with luminance below 0.4 counts as dark.
            Color(0xFF302D27)
        } else {
            Color(0xFFFFFAF1)
        }
}
