package ru.dorvolia.android.data.bible

import org.json.JSONArray
import org.json.JSONObject

/**
 * Yields null for a missing key, JSON null, blank text or the literal string "null". optString
 * turns JSON null into "null", so that string is rejected too.
 */
private fun parsePreviewValue(obj: JSONObject, key: String): String? = obj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" && !obj.isNull(key) }

private fun parsePreviewVerses(array: JSONArray?): List<BibleVerse> {
    if (array == null) return emptyList()
    // Reads at most 200 entries. Non-object entries and verses without text are skipped. Label
    // falls back to "".
    return (0 until minOf(array.length(), 200)).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        BibleVerse(
            label = parsePreviewValue(item, "label").orEmpty(),
            text = parsePreviewValue(item, "text") ?: return@mapNotNull null,
            highlighted = item.optBoolean("isHighlighted")
        )
    }
}

/**
 * Returns null unless there is a reference, a canonicalPath under "/bible-reader" and at least one
 * verse.
 */
fun parsePreview(json: JSONObject): BiblePreview? {
    val reference = parsePreviewValue(json, "reference") ?: return null
    val canonicalPath = parsePreviewValue(json, "canonicalPath")?.takeIf { it.startsWith("/bible-reader") } ?: return null
    val items = parsePreviewVerses(json.optJSONArray("items")).takeIf { it.isNotEmpty() } ?: return null
    // At most 8 translations. Entries without a code are dropped, the title falls back to the
    // code, and verses may be empty.
    val translations = json.optJSONArray("translations")?.let { array ->
        (0 until minOf(array.length(), 8)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val code = parsePreviewValue(item, "code") ?: return@mapNotNull null
            BibleTranslation(
                code = code,
                title = parsePreviewValue(item, "title") ?: code,
                verses = parsePreviewVerses(item.optJSONArray("items"))
            )
        }
    }.orEmpty()
    // At most 24 parallels. Any whose path is outside "/bible-reader" is dropped.
    val parallels = json.optJSONArray("parallels")?.let { array ->
        (0 until minOf(array.length(), 24)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val parallelCanonicalPath = parsePreviewValue(item, "canonicalPath") ?: return@mapNotNull null
            if (!parallelCanonicalPath.startsWith("/bible-reader")) return@mapNotNull null
            BibleParallel(
                reference = parsePreviewValue(item, "reference").orEmpty(),
                text = parsePreviewValue(item, "text").orEmpty(),
                canonicalPath = parallelCanonicalPath
            )
        }
    }.orEmpty()
    // Without a chapter object, chapterItems is empty and chapterReference is null.
    val chapter = json.optJSONObject("chapter")
    // optInt gives 0 for missing passage fields. The passage is kept only when valid is true.
    return BiblePreview(
        reference = reference,
        translationTitle = parsePreviewValue(json, "translationTitle") ?: "Текст Писания",
        defaultTranslationCode = parsePreviewValue(json, "defaultTranslationCode").orEmpty(),
        items = items,
        translations = translations,
        parallels = parallels,
        chapterItems = parsePreviewVerses(chapter?.optJSONArray("items")),
        chapterReference = chapter?.let { parsePreviewValue(it, "reference") },
        canonicalPath = canonicalPath,
        truncated = json.optBoolean("truncated"),
        modulePassage = json.optJSONObject("modulePassage")?.let { module ->
            BiblePassageCoordinates(
                bookNumber = module.optInt("bookNumber"),
                chapter = module.optInt("chapter"),
                verseFrom = module.optInt("from"),
                verseTo = module.optInt("to")
            ).takeIf { it.valid }
        }
    )
}
