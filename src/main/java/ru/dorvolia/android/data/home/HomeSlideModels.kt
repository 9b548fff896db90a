/*
 * Turns a home-screen JSON response into slide models. homeSlides walks data.slides and keeps
 * entries that have a positive id and one of four allowed types. It fills each slide from optional
 * fields, with defaults where a field is missing. The private helpers below read the link target,
 * the attached item, the dark color set and string arrays, and only homeSlides calls them. After
 * parsing, slides that share an id collapse to the first one, and a latest-media slide carrying an
 * item removes every home_featured slide.
 */
package ru.dorvolia.android.data.home

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.homeSlides(): List<HomeSlide> {
    val slidesArray = optJSONObject("data")?.optJSONArray("slides")
    // distinctBy keeps the first slide for each id, so a later entry with the same id is ignored
    // before the source filter runs.
    val slides = slidesArray.objects().mapNotNull { slide ->
        val id = slide.optLong("id").takeIf { it > 0 } ?: return@mapNotNull null
        // Type is an allow-list: any other string, or a null result, discards the whole slide
        // instead of failing the list, so type "promo" is silently dropped.
        val type = slide.optionalString("type")
            ?.takeIf { it in setOf("featured", "editorial", "latest_media", "fund") }
            ?: return@mapNotNull null
        // Missing text fields take defaults: name "Слайд", source "static", imageFit "fit",
        // textAlign "left", verticalStyle "balanced", animation "editorial". titleLines keep at
        // most 3 non-blank strings and underlinedWords at most 8. Because optLong and optInt yield
        // 0 for an absent key, latestRank and workId become null unless positive.
        HomeSlide(
            id = id,
            type = type,
            name = slide.optionalString("name") ?: "Слайд",
            source = slide.optionalString("source") ?: "static",
            kicker = slide.optionalString("kicker"),
            kickerRight = slide.optionalString("kickerRight"),
            titleLines = slide.optJSONArray("titleLines").strings().take(3),
            underlinedWords = slide.optJSONArray("underlinedWords").strings().take(8),
            body = slide.optionalString("body"),
            footer = slide.optionalString("footer"),
            actions = slide.optJSONArray("actions").objects().mapNotNull { action ->
                val label = action.optionalString("label") ?: return@mapNotNull null
                // An action needs both a label and a url or it is skipped; targetWorkId is kept
                // only when positive.
                val url = action.optionalString("url") ?: return@mapNotNull null
                HomeSlideAction(label, url, action.optLong("targetWorkId").takeIf { it > 0 })
            },
            backgroundColor = slide.optionalString("backgroundColor"),
            accentColor = slide.optionalString("accentColor"),
            textColor = slide.optionalString("textColor"),
            imageUrl = slide.optionalString("imageUrl"),
            imageFit = slide.optionalString("imageFit") ?: "fit",
            textAlign = slide.optionalString("textAlign") ?: "left",
            verticalStyle = slide.optionalString("verticalStyle") ?: "balanced",
            animation = slide.optionalString("animation") ?: "editorial",
            mediaKind = slide.optionalString("mediaKind"),
            latestRank = slide.optInt("latestRank").takeIf { it > 0 },
            workId = slide.optLong("workId").takeIf { it > 0 },
            freeText1 = slide.optionalString("freeText1"),
            freeText2 = slide.optionalString("freeText2"),
            freeJson1 = slide.optionalString("freeJson1"),
            freeJson2 = slide.optionalString("freeJson2"),
            item = slide.optJSONObject("item")?.homeSlideItem(),
            darkColors = slide.optJSONObject("darkColors").toHomeSlideColors(),
            darkImageUrl = slide.optionalString("darkImageUrl"),
            linkTarget = slide.slideLinkTarget(),
        )
    }.distinctBy { it.id }

    // When a latest-media slide carries an item, the home_featured slides are dropped.
    if (slides.any { it.source == "latest_media" && it.item != null }) {
        // For example, sources [home_featured, latest_media with item, static] become
        // [latest_media, static]; if the latest_media slide has no item, all three stay.
        return slides.filter { slide -> slide.source != "home_featured" }
    }
    return slides
}

/** Link target of the slide. Reads `linkTarget` with a fallback to a
 * `{"linkTarget": ...}` object in `freeJson1`; unknown or missing values
 * resolve to "app". */
private fun JSONObject.slideLinkTarget(): String {
    // An explicit linkTarget wins even when it is not "browser": "app", "web" or any other string
    // yields "app" without consulting freeJson1.
    optionalString("linkTarget")?.let { return if (it == "browser") "browser" else "app" }
    // A freeJson1 longer than 4096 characters is not parsed, which bounds the cost of this
    // fallback.
    val freeJson = optionalString("freeJson1")?.takeIf { it.length <= 4_096 }
    if (freeJson != null) {
        try {
            // Only the exact string "browser" counts; optString gives an empty string for a
            // missing key, so every other case falls through to "app".
            if (JSONObject(freeJson).optString("linkTarget") == "browser") return "browser"
        } catch (_: Exception) {
            // Ignore malformed auxiliary JSON.
        }
    }
    return "app"
}

/**
 * Builds the item shown on a slide, and id and title are both required. Without a section, the id
 * prefix before ':' is used, so "blog:12" gives "blog". "audio:5", or an id without a colon such
 * as "42", falls back to "media". The kind is "media" for the media section and "article"
 * otherwise.
 */
private fun JSONObject.homeSlideItem(): HomeItem? {
    val id = optionalString("id") ?: return null
    val title = optionalString("title") ?: return null
    val section = optionalString("section") ?: id.substringBefore(':').takeIf {
        it in setOf("media", "blog", "bible")
    } ?: "media"
    return HomeItem(
        id,
        section,
        title,
        optionalString("subtitle"),
        optionalString("description"),
        optionalString("imageUrl"),
        optionalString("webUrl"),
        null,
        null,
        if (section == "media") "media" else "article",
        optBoolean("hasAudio"),
        optBoolean("hasVideo"),
        optBoolean("hasBook"),
        foreignAgentNotice = optionalString("foreignAgentNotice"),
    )
}

/**
 * Always returns an object: a null darkColors yields an instance with every field null rather than
 * a null reference.
 */
private fun JSONObject?.toHomeSlideColors(): HomeSlideColors = HomeSlideColors(
    background = this?.optionalString("background"),
    accent = this?.optionalString("accent"),
    text = this?.optionalString("text"),
    muted = this?.optionalString("muted"),
    underline = this?.optionalString("underline"),
    actionBackground = this?.optionalString("actionBackground"),
    actionText = this?.optionalString("actionText"),
    overlay = this?.optionalString("overlay"),
)

/**
 * A null array gives an empty list, and blank entries are skipped, so [" ", "a"] gives ["a"].
 */
private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }
}
