/*
 * Turns reader preferences into Compose text styles and a display mode into a four-colour palette
 * for the reading screen. An unrecognised mode falls back to the app theme's colours, with a black
 * background when the theme's black mode is on.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Body text starts at 17 sp and headings at 25 sp before scaling: with textScale 1.2 and
 * lineHeight 1.5, body text is 20.4 sp with 30.6 sp lines. Font names other than the two listed
 * use the default family, and headings are never justified.
 */
fun readerTextStyle(preferences: ReaderPreferences, color: Color, heading: Boolean = false): TextStyle = TextStyle(
    color = color,
    fontSize = ((if (heading) 25 else 17) * preferences.textScale).sp,
    fontWeight = if (heading) FontWeight.Bold else FontWeight.Normal,
    fontFamily = when (preferences.font) {
        "serif" -> dorvoliaSerif
        "Nunito" -> dorvoliaSans
        else -> FontFamily.Default
    },
    textAlign = if (preferences.justify && !heading) TextAlign.Justify else TextAlign.Start,
    lineHeight = ((if (heading) 25 else 17) * preferences.textScale * preferences.lineHeight).sp,
)

/**
 * Composable because the fallback reads the current theme colours, so any mode except the four
 * named ones follows the app theme.
 */
@Composable
fun readerPalette(mode: String): ReaderPalette = when (mode) {
    "sepia" -> ReaderPalette(Color(0xfff5efdf), Color(0xff312c25), Color(0xff766c5f), Color(0xff8a563c))
    "dark" -> ReaderPalette(Color(0xff202124), Color(0xffe8e6e0), Color(0xffacb1b5), Color(0xff9fc2e8))
    "amoled" -> ReaderPalette(Color.Black, Color(0xffe8e6e0), Color(0xffacb1b5), Color(0xff9fc2e8))
    "light" -> ReaderPalette(Color.White, Color(0xff252525), Color(0xff69717c), Color(0xff355c83))
    else -> ReaderPalette(
        if (DorvoliaColors.palette.blackMode) Color.Black else DorvoliaColors.surface,
        DorvoliaColors.ink,
        DorvoliaColors.muted,
        DorvoliaColors.article
    )
}
