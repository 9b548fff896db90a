/*
 * Parses JSON catalog responses into media cards, categories, authors, topics and pages. Strings
 * go through mediaText and arrays through mediaObjects. Each parser returns null when its positive
 * id or its title or name is missing, so callers drop such entries with mapNotNull instead of
 * failing the whole response.
 */
package ru.dorvolia.android.data.media

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.mediaCard(): MediaCatalogCard? {
    // optLong yields 0 for a missing or non-numeric id, so the positive check rejects both.
    val id = optLong("id").takeIf { it > 0 } ?: return null
    val title = mediaText("title") ?: return null
    val content = optJSONObject("content")
    // clientUpdatedAt is parsed as an ISO-8601 instant into epoch milliseconds; an unparseable
    // value only leaves lastUsedAt null and still keeps the card.
    val progress = optJSONObject("progress")
    return MediaCatalogCard(
        id = id,
        title = title,
        subtitle = mediaText("subtitle"),
        imageUrl = mediaText("imageUrl"),
        hasAudio = content?.optBoolean("hasAudio") == true,
        hasVideo = content?.optBoolean("hasVideo") == true,
        hasBooks = content?.optBoolean("hasBooks") == true,
        lastUsedAt = progress?.mediaText("clientUpdatedAt")
            ?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() },
        foreignAgentNotice = mediaText("foreignAgentNotice") ?: mediaText("authorForeignAgent"),
    )
}

fun JSONObject.mediaCategory(): MediaCategory? {
    val id = optLong("id").takeIf { it > 0 } ?: return null
    val title = mediaText("title") ?: return null
    // Children recurse through mediaCategory, so nested trees are parsed to any depth and invalid
    // nodes are dropped.
    return MediaCategory(
        id = id,
        title = title,
        description = mediaText("description"),
        imageUrl = mediaText("imageUrl"),
        children = optJSONArray("children").mediaObjects().mapNotNull { it.mediaCategory() },
        href = mediaText("href"),
    )
}

fun JSONObject.mediaAuthor(): MediaAuthor? {
    val id = optLong("id").takeIf { it > 0 } ?: return null
    val name = mediaText("name") ?: return null
    val shortBiography = mediaText("shortBiography") ?: mediaText("biography")
    // The -1 default marks an absent count, so it becomes null rather than reading as zero works.
    val worksCount = optInt("worksCount", -1).takeIf { it >= 0 }
    return MediaAuthor(
        id = id,
        name = name,
        summary = shortBiography,
        imageUrl = mediaText("imageUrl"),
        worksCount = worksCount,
        biography = mediaText("biography"),
        foreignAgentNotice = mediaText("foreignAgentNotice"),
    )
}

fun JSONObject.mediaTopic(): MediaTopic? {
    val id = optLong("id").takeIf { it > 0 } ?: return null
    val title = mediaText("title") ?: return null
    return MediaTopic(
        id = id,
        title = title,
        summary = mediaText("summary"),
        imageUrl = mediaText("imageUrl"),
        children = optJSONArray("children").mediaObjects().mapNotNull { it.mediaTopic() },
        href = mediaText("href"),
    )
}

fun JSONObject.mediaPage(): MediaCatalogPage? {
    // Both items and pagination are required; without either one the response is not treated as a
    // page.
    val items = optJSONArray("items") ?: return null
    val pagination = optJSONObject("pagination") ?: return null
    // Path keeps the first 64 entries, drops ones lacking a positive id or a title, then removes
    // repeated ids and keeps the first: ids 3, 5, 3 become 3, 5.
    return MediaCatalogPage(
        items = items.mediaObjects().mapNotNull { it.mediaCard() },
        nextOffset = pagination.optInt("nextOffset", -1).takeIf { it >= 0 },
        total = pagination.optInt("total", -1).takeIf { it >= 0 },
        category = optJSONObject("category")?.mediaCategory(),
        children = optJSONArray("children").mediaObjects().mapNotNull { it.mediaCategory() },
        author = optJSONObject("author")?.mediaAuthor(),
        path = optJSONArray("path").mediaObjects()
            .take(64)
            .mapNotNull { item ->
                val id = item.optLong("id").takeIf { it > 0 } ?: return@mapNotNull null
                val title = item.mediaText("title") ?: return@mapNotNull null
                MediaCategoryPathItem(id, title)
            }
            .distinctBy { it.id },
    )
}

fun JSONObject.mediaText(key: String): String? {
    val value = optString(key).trim()
    // A missing key gives an empty string, and JSON null may read as the text null, so both of
    // these, plus blank text, map to null.
    return value.takeIf { !isNull(key) && it.isNotEmpty() && it != "null" }
}

fun JSONArray?.mediaObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    return buildList {
        // Non-object elements are skipped, and a null array gives an empty list.
        for (index in 0 until this@mediaObjects.length()) {
            this@mediaObjects.optJSONObject(index)?.let(::add)
        }
    }
}
