package ru.dorvolia.android.widget

import org.json.JSONObject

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
     * Enum constants are stored by name, so renaming one makes saved values decode to that field's
     * fallback.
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
        // Null, oversized (over 2048 chars) or malformed input yields all defaults instead of
        // throwing.
        fun decode(raw: String?): WidgetAppearance = runCatching {
            if (raw == null || raw.length > 2048) return@runCatching WidgetAppearance()
            val json = JSONObject(raw)
            // Only the offered steps are kept. Any other opacity becomes 100 and any other radius
            // becomes 24.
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
