/*
 * Converts library shelf contents between in-memory LibraryItem records and a JSON wire format,
 * and decodes a whole sync payload into a LibrarySyncState. decodeLibrarySync walks
 * libraryWireKeys and parses each shelf's array through libraryItemFromWire, which drops entries
 * whose id acceptsId refuses. It then collapses duplicate ids and collects per-id removal times
 * read by libraryTimestamp. toWire goes the other way, starting from the item's stored syncJson so
 * that extra wire fields survive a round trip.
 */
@file:JvmName("LibrarySyncStateKt")

package ru.dorvolia.android.data.library

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class LibrarySyncState(
    val items: Map<LibraryShelf, List<LibraryItem>> = emptyMap(),
    val removals: Map<LibraryShelf, Map<String, Long>> = emptyMap(),
) {
    /**
     * True only when every shelf list and every removal map is empty, and also when neither map
     * has any entries at all.
     */
    val empty: Boolean get() = items.values.all { it.isEmpty() } &&
        removals.values.all { it.isEmpty() }

    fun item(shelf: LibraryShelf, id: String): LibraryItem? =
        items[shelf]?.firstOrNull { it.id == id }

    /**
     * Zero means no recorded removal; decodeLibrarySync stores only positive times, so zero never
     * stands for a real removal.
     */
    fun removedAt(shelf: LibraryShelf, id: String): Long =
        removals[shelf]?.get(id) ?: 0L
}

/**
 * Names both the shelf's array in the sync data and its object in the removals payload;
 * decodeLibrarySync reads only the shelves listed here.
 */
val libraryWireKeys = mapOf(
    LibraryShelf.FAVORITE_WORKS to "media_favorites",
    LibraryShelf.LATER_WORKS to "media_watch_later",
    LibraryShelf.FAVORITE_AUTHORS to "media_author_favorites",
    LibraryShelf.FAVORITE_FILES to "dorvolia_favorites",
    LibraryShelf.LATER_FILES to "dorvolia_watch_later",
    LibraryShelf.FAVORITE_CAMPAIGNS to "dorvolia_campaign_favorites",
    LibraryShelf.LATER_CAMPAIGNS to "dorvolia_campaign_later",
    LibraryShelf.FAVORITE_ARTICLES to "dorvolia_article_favorites",
    LibraryShelf.LATER_ARTICLES to "dorvolia_article_later",
)

/**
 * Article ids carry a prefix such as "blog:12", and file ids look like "video_7". Other shelves
 * take a bare positive number without leading zeros, so "42" passes but "042" and "0" fail. The
 * toLongOrNull checks reject digit strings too long for Long, which toWire later parses with
 * toLong.
 */
fun LibraryShelf.acceptsId(id: String): Boolean = when (this) {
    LibraryShelf.FAVORITE_ARTICLES, LibraryShelf.LATER_ARTICLES ->
        Regex("^(blog|bible|fond):[1-9][0-9]*$").matches(id)
    LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES ->
        Regex("^(audio|video|book)_[1-9][0-9]*$").matches(id) &&
            id.substringAfter('_').toLongOrNull()?.let { it > 0L } == true
    else -> Regex("^[1-9][0-9]*$").matches(id) && id.toLongOrNull()?.let { it > 0L } == true
}

/**
 * Accepts epoch milliseconds, either as a number or a numeric string, or an ISO-8601 instant
 * string; anything else yields 0.
 */
fun libraryTimestamp(value: Any?): Long {
    if (value == null || value == JSONObject.NULL) return 0L
    try {
        return value.toString().toLongOrNull()
            ?: Instant.parse(value.toString()).toEpochMilli()
    } catch (_: Exception) {
        return 0L
    }
}

fun LibraryItem.toWire(): JSONObject {
    val isFile = shelf in setOf(LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES)
    // A missing or unparsable syncJson falls back to an empty object, and the fields put below
    // overwrite the stored ones.
    val raw = runCatching { syncJson?.let(::JSONObject) }.getOrNull() ?: JSONObject()
    // Article ids stay strings because of their prefix, while other non-file ids are written as
    // numbers.
    raw.put(
        if (isFile) "key" else "id",
        if (isFile || shelf in setOf(LibraryShelf.FAVORITE_ARTICLES, LibraryShelf.LATER_ARTICLES)) id else id.toLong(),
    )
    raw.put("title", title.take(500))
        .put("addedAt", Instant.ofEpochMilli(addedAt).toString())
    if (isFile) {
        // For "audio_15" this writes id 15 and kind "audio".
        raw.put("id", id.substringAfter('_').toLong())
            .put("kind", id.substringBefore('_'))
            .put("workId", workId)
            .put("workTitle", subtitle.orEmpty().take(500))
            .put("workImage", imageUrl.orEmpty())
            .put("src", sourceUrl.orEmpty())
        // A stored href is kept rather than replaced.
        if (!raw.has("href") && workId != null) {
            raw.put("href", "https://library.example/$workId/")
        }
    } else {
        raw.put("thumbUrl", imageUrl.orEmpty())
            .put("kind", kind)
        when {
            !sourceUrl.isNullOrBlank() -> raw.put("href", sourceUrl)
            // Author entries without a sourceUrl get no generated href.
            shelf != LibraryShelf.FAVORITE_AUTHORS -> raw.put("href", "https://library.example/$id/")
        }
        if (!subtitle.isNullOrBlank()) raw.put("subtitle", subtitle)
    }
    return raw
}

fun libraryItemFromWire(shelf: LibraryShelf, json: JSONObject): LibraryItem? {
    val isFile = shelf in setOf(LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES)
    val id = json.optString(if (isFile) "key" else "id")
    // A missing id reads as an empty string and fails here, so the whole entry is dropped.
    if (!shelf.acceptsId(id)) return null
    return LibraryItem(
        shelf = shelf,
        id = id,
        title = json.libraryItemFromWireText("title", "name")?.take(500)
            ?: "Название уточняется",
        subtitle = json.libraryItemFromWireText(
            if (isFile) "workTitle" else "subtitle",
            "author",
        )?.take(500),
        imageUrl = json.libraryItemFromWireText(
            if (isFile) "workImage" else "thumbUrl",
            "imageUrl",
            "image",
        )?.take(2048),
        workId = when {
            isFile -> json.optLong("workId").takeIf { it > 0L }
            // On these shelves the id doubles as the work id; article ids such as "blog:3" give
            // null.
            shelf != LibraryShelf.FAVORITE_AUTHORS -> id.toLongOrNull()
            else -> null
        },
        kind = if (isFile) id.substringBefore('_') else json.libraryItemFromWireText("kind"),
        addedAt = libraryTimestamp(json.opt("addedAt")).coerceAtLeast(0L),
        sourceUrl = json.libraryItemFromWireText(if (isFile) "src" else "href")?.take(2048),
        syncJson = json.toString().toByteArray(Charsets.UTF_8).takeIf { it.size <= 8192 }?.let {
            json.toString()
        },
    )
}

/**
 * optString turns a JSON null into the text "null", so that value counts as absent, just like a
 * blank one.
 */
private fun JSONObject.libraryItemFromWireText(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        optString(name).takeIf { it.isNotBlank() && it != "null" }
    }

fun decodeLibrarySync(data: JSONObject, rawRemovals: JSONObject?): LibrarySyncState {
    val items = mutableMapOf<LibraryShelf, List<LibraryItem>>()
    val removals = mutableMapOf<LibraryShelf, Map<String, Long>>()
    libraryWireKeys.forEach { (shelf, key) ->
        runCatching {
            val array = JSONArray(data.optString(key, "[]"))
            items[shelf] = buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements and rejected ids are skipped silently.
                    array.optJSONObject(index)?.let { libraryItemFromWire(shelf, it) }?.let(::add)
                }
            }.groupBy { it.id }.values.map { duplicates ->
                // Keep the most recently added entry; on ties the first one wins
                duplicates.reduce { stored, candidate ->
                    if (candidate.addedAt > stored.addedAt) candidate else stored
                }
            }
        }
        val removed = mutableMapOf<String, Long>()
        rawRemovals?.optJSONObject(key)?.let { raw ->
            raw.keys().forEach { id ->
                val time = libraryTimestamp(raw.opt(id))
                // Removals with a bad id or a non-positive time are dropped.
                if (shelf.acceptsId(id) && time > 0L) removed[id] = time
            }
        }
        // Every listed shelf gets a removal map, which may be empty.
        removals[shelf] = removed
    }
    return LibrarySyncState(items, removals)
}
