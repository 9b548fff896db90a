/*
 * Holds the calendar widget's per-widget settings: an appearance plus three flags controlling
 * readings, materials and the old-style date line. encode writes all four as a JSON string, and
 * decode reads such a string back. When decoding, any missing flag defaults to true, and any parse
 * failure falls back to a default instance, so callers never get an exception.
 */
package ru.dorvolia.android.widget.calendar

import org.json.JSONObject

import ru.dorvolia.android.widget.WidgetAppearance

internal data class CalendarWidgetOptions(
    val appearance: WidgetAppearance = WidgetAppearance(),
    val readings: Boolean = true,
    val materials: Boolean = true,
    val oldStyle: Boolean = true,
) {
    fun encode(): String = JSONObject()
        .put("appearance", appearance.encode())
        .put("readings", readings)
        .put("materials", materials)
        .put("oldStyle", oldStyle)
        .toString()

    companion object {
        fun decode(raw: String?): CalendarWidgetOptions = runCatching {
            // A null input or one over 4096 characters skips parsing and yields the defaults
            // directly; malformed JSON throws inside runCatching and also ends in defaults.
            val json = JSONObject(raw.takeUnless { it == null || it.length > 4096 } ?: return@runCatching CalendarWidgetOptions())
            CalendarWidgetOptions(
                appearance = WidgetAppearance.decode(json.optString("appearance")),
                readings = json.optBoolean("readings", true),
                materials = json.optBoolean("materials", true),
                oldStyle = json.optBoolean("oldStyle", true),
            )
        }.getOrDefault(CalendarWidgetOptions())
    }
}
