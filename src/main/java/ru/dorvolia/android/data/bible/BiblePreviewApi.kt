/*
 * Fetches a Bible passage preview from the reader API, turns the JSON into a BiblePreview and
 * caches it. load checks the reference, looks in a cache that every instance shares, calls
 * SafeApiClient, then parsePreview, and keeps a successful result for five minutes. The parsing
 * helpers drop malformed entries, cap list sizes and reject the whole preview when a required
 * field is absent.
 */
package ru.dorvolia.android.data.bible

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import org.json.JSONArray
import org.json.JSONObject

class BiblePreviewApi(private val client: SafeApiClient = SafeApiClient()) {

    suspend fun load(reference: String): ApiResult<BiblePreview> {
        // References outside 3 to 160 characters fail before either the cache or the network is
        // touched.
        if (reference.length !in 3..160) {
            return ApiResult.Failure("Некорректная библейская ссылка.", false)
        }

        // The lock is needed even for reads, because in an access-ordered map a get moves the
        // entry to the tail. Expired entries are not removed here; they stay until overwritten or
        // evicted.
        synchronized(cache) {
            cache[reference]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let {
                return ApiResult.Success(it.preview)
            }
        }

        val path = "/bible-reader/api/preview/?ref=${URLEncoder.encode(reference, "UTF-8")}"
        // The request runs outside the lock, so two concurrent loads of one reference may both
        // fetch, and the later write replaces the earlier entry.
        return when (val result = client.getObject(path)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // A response that parses to null becomes a failure and is not cached, so the next
                // call asks again.
                val preview = parsePreview(result.value) ?: return ApiResult.Failure("Текст ссылки пока недоступен.")
                synchronized(cache) {
                    // 5 * 60 * 1000 = 300000 ms after storing.
                    cache[reference] = CacheEntry(preview, System.currentTimeMillis() + 5 * 60 * 1000)
                }
                ApiResult.Success(preview)
            }
        }
    }

    private data class CacheEntry(
        val preview: BiblePreview,
        val expiresAt: Long
    )

    private companion object {
        // Access-ordered map that keeps at most 48 recent previews.
        val cache = object : LinkedHashMap<String, CacheEntry>(48, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean = size > 48
        }
    }
}

/**
 * Gives the trimmed string, or null when the key is missing, holds JSON null, is blank or is the
 * literal text null.
 */
private fun parsePreviewValue(obj: JSONObject, key: String): String? = obj.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" && !obj.isNull(key) }

private fun parsePreviewVerses(array: JSONArray?): List<BibleVerse> {
    if (array == null) return emptyList()
    // Only the first 200 entries are read, and non-objects or entries without text are skipped, so
    // 250 entries with 10 textless among the first 200 give 190 verses.
    return (0 until minOf(array.length(), 200)).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        BibleVerse(
            label = parsePreviewValue(item, "label").orEmpty(),
            text = parsePreviewValue(item, "text") ?: return@mapNotNull null,
            highlighted = item.optBoolean("isHighlighted")
        )
    }
}

fun parsePreview(json: JSONObject): BiblePreview? {
    // A preview needs a reference, a reader path under /bible-reader and at least one verse;
    // otherwise the whole response is rejected.
    val reference = parsePreviewValue(json, "reference") ?: return null
    val canonicalPath = parsePreviewValue(json, "canonicalPath")?.takeIf { it.startsWith("/bible-reader") } ?: return null
    val items = parsePreviewVerses(json.optJSONArray("items")).takeIf { it.isNotEmpty() } ?: return null
    // At most eight translations are read, each needs a code, a missing title falls back to the
    // code, and the verse list may be empty.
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
    val parallels = json.optJSONArray("parallels")?.let { array ->
        (0 until minOf(array.length(), 24)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val parallelCanonicalPath = parsePreviewValue(item, "canonicalPath") ?: return@mapNotNull null
            // A parallel outside /bible-reader is skipped without failing the preview; at most 24
            // are read.
            if (!parallelCanonicalPath.startsWith("/bible-reader")) return@mapNotNull null
            BibleParallel(
                reference = parsePreviewValue(item, "reference").orEmpty(),
                text = parsePreviewValue(item, "text").orEmpty(),
                path = parallelCanonicalPath
            )
        }
    }.orEmpty()
    val chapter = json.optJSONObject("chapter")
    return BiblePreview(
        reference = reference,
        translationTitle = parsePreviewValue(json, "translationTitle") ?: "Текст Писания",
        defaultTranslationCode = parsePreviewValue(json, "defaultTranslationCode").orEmpty(),
        verses = items,
        translations = translations,
        parallels = parallels,
        chapter = parsePreviewVerses(chapter?.optJSONArray("items")),
        chapterReference = chapter?.let { parsePreviewValue(it, "reference") },
        readerPath = canonicalPath,
        truncated = json.optBoolean("truncated"),
        modulePassage = json.optJSONObject("modulePassage")?.let { module ->
            BiblePassageCoordinates(
                book = module.optInt("bookNumber"),
                chapter = module.optInt("chapter"),
                from = module.optInt("from"),
                to = module.optInt("to")
            ).takeIf { it.valid }
        }
    )
}
