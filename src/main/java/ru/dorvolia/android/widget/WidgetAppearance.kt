/*
 * Holds the widget's appearance settings, stores them as a JSON string and reads them back, and
 * turns them into a colour palette. encode writes each enum by its constant name along with the
 * three plain fields. decode reverses this and falls back to defaults for null, oversized,
 * malformed or out-of-range input. palette chooses light or dark from the theme or the system
 * night mode, takes base colours from DorvoliaPalette, may tint them toward the accent, and
 * applies the opacity.
 */
@file:JvmName("WidgetAppearanceKt")

package ru.dorvolia.android.widget

import org.json.JSONObject
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import ru.dorvolia.android.ui.theme.DorvoliaPalette

/**
 * Each default here matches the fallback decode uses; opacity is a percent, and decode only
 * accepts 70, 85 or 100 for it and 12, 24 or 32 for radius.
 */
data class WidgetAppearance(
    val theme:       WidgetTheme   = WidgetTheme.SYSTEM,
    val accent:      WidgetAccent  = WidgetAccent.GOLD,
    val density:     WidgetDensity = WidgetDensity.NORMAL,
    val text:        WidgetTextSize = WidgetTextSize.NORMAL,
    val font:        WidgetFont    = WidgetFont.SANS,
    val surface:     WidgetSurface = WidgetSurface.PLAIN,
    val opacity:     Int           = 100,
    val radius:      Int           = 24,
    val metadata:    Boolean       = true,
) {
    /**
     * Enums are stored by name, so renaming a constant makes stored settings fall back to that
     * field's default.
     */
    fun encode(): String = JSONObject()
        .put("theme", theme.name)
        .put("accent", accent.name)
        .put("density", density.name)
        .put("text", text.name)
        .put("font", font.name)
        .put("surface", surface.name)
        .put("opacity", opacity)
        .put("radius", radius)
        .put("metadata", metadata)
        .toString()

    companion object {
        // Any parse error inside runCatching yields the all-default appearance. Input longer than
        // 2048 characters is rejected before it is parsed.
        fun decode(raw: String?): WidgetAppearance = runCatching {
            if (raw == null || raw.length > 2048) return@runCatching WidgetAppearance()
            val json = JSONObject(raw)
            // A value outside the set is reset rather than clamped, so a stored 90 becomes 100.
            val opacity = json.optInt("opacity", 100).takeIf { it in setOf(70, 85, 100) } ?: 100
            val radius = json.optInt("radius", 24).takeIf { it in setOf(12, 24, 32) } ?: 24
            WidgetAppearance(
                theme = enumValue(json, "theme", WidgetTheme.SYSTEM),
                accent = enumValue(json, "accent", WidgetAccent.GOLD),
                density = enumValue(json, "density", WidgetDensity.NORMAL),
                text = enumValue(json, "text", WidgetTextSize.NORMAL),
                font = enumValue(json, "font", WidgetFont.SANS),
                surface = enumValue(json, "surface", WidgetSurface.PLAIN),
                opacity = opacity, radius = radius, metadata = json.optBoolean("metadata", true),
            )
        }.getOrDefault(WidgetAppearance())

        /** Looks up the enum constant named by [key], falling back when it is absent or unknown. */
        private inline fun <reified T : Enum<T>> enumValue(json: JSONObject, key: String, fallback: T): T =
            enumValues<T>().firstOrNull { it.name == json.optString(key) } ?: fallback
    }
}

/**
 * Reads night mode from the masked uiMode bits of the context's current configuration.
 */
fun WidgetAppearance.palette(context: Context): WidgetPalette =
    palette((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

fun WidgetAppearance.palette(systemDark: Boolean): WidgetPalette {
    // BLACK counts as dark and is also passed on as its own flag.
    val dark = theme == WidgetTheme.DARK || theme == WidgetTheme.BLACK || (theme == WidgetTheme.SYSTEM && systemDark)
    val coreline = DorvoliaPalette(dark, theme == WidgetTheme.BLACK)
    val inkArgb = coreline.ink.toArgb(); val mutedArgb = coreline.muted.toArgb()
    val accentArgb = if (dark) accent.dark else accent.light
    val neutralBase = coreline.background.toArgb()
    val neutralPanel = coreline.surface.toArgb()
    // Base and panel are mixed 4% toward the accent only for the TINTED surface with a non-GOLD
    // accent.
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
 * Replaces any existing alpha; for example, 85 percent gives 255*85/100 = 216.
 */
private fun alpha(color: Int, percent: Int): Int = (color and 0x00FFFFFF) or ((255 * percent / 100) shl 24)
/**
 * Mixes each channel linearly and truncates the result, which is fully opaque. For example, red
 * 200 mixed with 100 at 0.04 gives 196.
 */
private fun blend(a: Int, b: Int, fraction: Float): Int = Color.rgb(
    (Color.red(a) * (1f - fraction) + Color.red(b) * fraction).toInt(),
    (Color.green(a) * (1f - fraction) + Color.green(b) * fraction).toInt(),
    (Color.blue(a) * (1f - fraction) + Color.blue(b) * fraction).toInt(),
)
