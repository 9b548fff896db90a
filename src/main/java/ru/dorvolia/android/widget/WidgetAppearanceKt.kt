@file:JvmName("WidgetAppearanceKt")

package ru.dorvolia.android.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

import androidx.compose.ui.graphics.toArgb

import ru.dorvolia.android.ui.theme.DorvoliaPalette

fun WidgetAppearance.palette(context: Context): WidgetPalette =
    palette((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

fun WidgetAppearance.palette(systemDark: Boolean): WidgetPalette {
    // BLACK is dark too. SYSTEM follows the night-mode flag.
    val dark = theme == WidgetTheme.DARK || theme == WidgetTheme.BLACK || (theme == WidgetTheme.SYSTEM && systemDark)
    val coreline = DorvoliaPalette(dark, theme == WidgetTheme.BLACK)
    val inkArgb = coreline.ink.toArgb(); val mutedArgb = coreline.muted.toArgb()
    val accentArgb = if (dark) accent.dark else accent.light
    val neutralBase = coreline.background.toArgb()
    val neutralPanel = coreline.surface.toArgb()
    // Tinting needs a non-GOLD accent and shifts 4% toward it, e.g. channel 200 toward 100 gives
    // 196.
    val base = if (surface == WidgetSurface.TINTED && accent != WidgetAccent.GOLD) blend(neutralBase, accentArgb, 0.04f) else neutralBase
    val panel = if (surface == WidgetSurface.TINTED && accent != WidgetAccent.GOLD) blend(neutralPanel, accentArgb, 0.04f) else neutralPanel
    val dividerArgb = coreline.border.toArgb()
    val ink = inkArgb; val muted = mutedArgb; val accentColor = accentArgb
    val container = alpha(base, opacity)
    return WidgetPalette(
        container, alpha(base, opacity), panel,
        ink, muted, accentColor, neutralPanel, dividerArgb,
    )
}

/**
 * Replaces the alpha byte with the percent of 255, using integer division: 85 gives 216 and 70
 * gives 178.
 */
private fun alpha(color: Int, percent: Int): Int = (color and 0x00FFFFFF) or ((255 * percent / 100) shl 24)
private fun blend(a: Int, b: Int, fraction: Float): Int = Color.rgb(
    (Color.red(a) * (1f - fraction) + Color.red(b) * fraction).toInt(),
    (Color.green(a) * (1f - fraction) + Color.green(b) * fraction).toInt(),
    (Color.blue(a) * (1f - fraction) + Color.blue(b) * fraction).toInt(),
)
