/*
 * Picks the splash screen's four colours for the dark or light theme, and @file:JvmName fixes the
 * Java-facing class name as SplashPaletteKt.
 */
@file:JvmName("SplashPaletteKt")

package ru.dorvolia.android

import androidx.compose.ui.graphics.Color

/** The colours the splash screen uses for one theme. */
data class SplashPalette(
    val start: Color,
    val middle: Color,
    val end: Color,
    val ink: Color,
)

/**
 * Each call builds a new SplashPalette; dark selects the first set of colours, otherwise the
 * second.
 */
fun splashPalette(dark: Boolean): SplashPalette =
    if (dark) {
        SplashPalette(
            start = Color(0xFF000000),
            middle = Color(0xFF111111),
            end = Color(0xFF1A1A1A),
            ink = Color(0xFFF5F1E8),
        )
    } else {
        SplashPalette(
            start = Color(0xFFFFFEF9),
            middle = Color(0xFFFBF5E9),
            end = Color(0xFFF3EAD9),
            ink = Color(0xFF493E31),
        )
    }
