package ru.dorvolia.android

import androidx.compose.ui.graphics.Color

/** The colours the splash screen uses for one theme. */
data class SplashPalette(
    val start: Color,
    val middle: Color,
    val end: Color,
    val ink: Color,
)
