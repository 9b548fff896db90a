package ru.dorvolia.android.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Colors for one home slide, resolved for the current theme by palette.
 */
data class HomeSlidePalette(
    val background: Color,
    val accent: Color,
    val text: Color,
    val muted: Color,
    val underline: Color,
    val actionBackground: Color,
    val actionText: Color,
    val overlay: Color,
)
