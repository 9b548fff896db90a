/*
 * Exposes the theme's colors as one object. Most getters are composable and read the
 * DorvoliaPalette provided through LocalDorvoliaPalette, so callers get the color for the current
 * mode without passing a palette around. Those getters can only be read during composition, while
 * the plain vals above them can be read anywhere.
 */
package ru.dorvolia.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object DorvoliaColors {
    /**
     * These four are plain values that ignore LocalDorvoliaPalette and so never follow dark or
     * black mode. DorvoliaPalette defines them the same in every mode.
     */
    val gold = lightPalette.gold
    val onGold = lightPalette.onGold
    val mediaShade = lightPalette.mediaShade
    val error = lightPalette.error
    /**
     * Fully transparent, so a sheet shown with this scrim leaves the content behind it undimmed.
     */
    val sheetScrim = Color.Transparent

    /**
     * Each composable getter below delegates to this lookup of the nearest provided palette.
     */
    val palette: DorvoliaPalette
        @Composable get() = LocalDorvoliaPalette.current

    val darkMode: Boolean
        @Composable get() = palette.darkMode

    val blackMode: Boolean
        @Composable get() = palette.blackMode

    val background: Color
        @Composable get() = palette.background

    val surface: Color
        @Composable get() = palette.surface

    val softSurface: Color
        @Composable get() = palette.softSurface

    val menuSurface: Color
        @Composable get() = palette.menuSurface

    val goldSurface: Color
        @Composable get() = palette.goldSurface

    val videoSurface: Color
        @Composable get() = palette.videoSurface

    val fundSurface: Color
        @Composable get() = palette.fundSurface

    val ink: Color
        @Composable get() = palette.ink

    val muted: Color
        @Composable get() = palette.muted

    val goldInk: Color
        @Composable get() = palette.goldInk

    val border: Color
        @Composable get() = palette.border

    val article: Color
        @Composable get() = palette.article

    val fund: Color
        @Composable get() = palette.fund
}
