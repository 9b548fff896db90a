/*
 * Holds the Bible reader's display settings and converts them to and from a JSONObject. json()
 * writes each field under a short key, and parse reads the same keys back. parse falls back to
 * defaults for missing entries and clamps or whitelists values, so stored data that is out of
 * range still loads as usable settings.
 */
package ru.dorvolia.android.data.bible.reader

import org.json.JSONObject

data class BiblePreferences(
    val edition: BibleEdition = BibleEdition.SYNODAL,
    val versesPerView: Int = 0,
    val expandAll: Boolean = false,
    val showNumbers: Boolean = true,
    val joinVerses: Boolean = false,
    val hideUi: Boolean = false,
    val background: String = "white",
    val serif: Boolean = true,
    val tabletSerif: Boolean = true,
    val fontScale: Int = 103,
    val tabletFontScale: Int = 103,
    val moduleScale: Int = 103,
    val tabletModuleScale: Int = 103,
    val verseOpensModules: Boolean = true,
    val showBookmarks: Boolean = true,
) {
    /**
     * The keys here must match those read in parse, because a key renamed on one side makes that
     * setting silently revert to its default on load.
     */
    fun json(): JSONObject = JSONObject()
        .put("edition", edition.code)
        .put("verses", versesPerView)
        .put("expand", expandAll)
        .put("numbers", showNumbers)
        .put("join", joinVerses)
        .put("hide", hideUi)
        .put("background", background)
        .put("serif", serif)
        .put("tabletSerif", tabletSerif)
        .put("font", fontScale)
        .put("tabletFont", tabletFontScale)
        .put("module", moduleScale)
        .put("tabletModule", tabletModuleScale)
        .put("verseOpensModules", verseOpensModules)
        .put("showBookmarks", showBookmarks)

    companion object {
        fun parse(json: JSONObject): BiblePreferences {
            // A missing key gives 0, and any count outside the list, such as 4, also becomes 0.
            val verses = json.optInt("verses").takeIf { it in listOf(0, 3, 5, 7, 10, 15, 20) } ?: 0
            // A missing or unlisted background name loads as "white".
            val background = json.optString("background").takeIf { it in listOf("white", "gold", "rose", "sky", "forest") } ?: "white"
            // Scales are clamped to 85..140, so a stored 200 loads as 140 and 50 loads as 85. An
            // unknown edition code falls back to SYNODAL.
            return BiblePreferences(
                edition = BibleEdition.find(json.optString("edition")) ?: BibleEdition.SYNODAL,
                versesPerView = verses,
                expandAll = json.optBoolean("expand", false),
                showNumbers = json.optBoolean("numbers", true),
                joinVerses = json.optBoolean("join", false),
                hideUi = json.optBoolean("hide", false),
                background = background,
                serif = json.optBoolean("serif", true),
                tabletSerif = json.optBoolean("tabletSerif", true),
                fontScale = json.optInt("font", 103).coerceIn(85, 140),
                tabletFontScale = json.optInt("tabletFont", 103).coerceIn(85, 140),
                moduleScale = json.optInt("module", 103).coerceIn(85, 140),
                tabletModuleScale = json.optInt("tabletModule", 103).coerceIn(85, 140),
                verseOpensModules = json.optBoolean("verseOpensModules", true),
                showBookmarks = json.optBoolean("showBookmarks", true),
            )
        }
    }
}
