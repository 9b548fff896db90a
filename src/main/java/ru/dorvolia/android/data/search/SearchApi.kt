/*
 * Fetches search suggestions and example queries from the app API, turns each JSON result into a
 * SearchSuggestion and folds duplicates into one card. suggest sends a clamped limit and the
 * trimmed query through SafeApiClient. It maps the "results" array with toSuggestion, which
 * rejects entries without a title, id or type and file targets that are incomplete. It then hands
 * the list to mergeSearchSuggestions, which groups entries by resultKey in first-seen order.
 * Client failures are returned unchanged, and a response without the expected array becomes a
 * Failure with a fixed message.
 */
@file:JvmName("SearchApiKt")

package ru.dorvolia.android.data.search

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import org.json.JSONObject
import ru.dorvolia.android.data.home.PublicationTextPosition

class SearchApi(
    private val client: SafeApiClient = SafeApiClient(),
) {
    /**
     * Загружает подсказки поиска и объединяет повторяющиеся результаты.
     */
    suspend fun suggest(
        query: String,
        scope: SearchScope = SearchScope.ALL,
        limit: Int = 25,
    ): ApiResult<SearchSuggestions> {
        // Лимит ограничивается диапазоном 25..150 и округляется вверх до шага 25.
        val requestedLimit = (limit.coerceIn(25, 150) + 24) / 25 * 25
        // With limit 30 the request asks for (30 + 24) / 25 * 25 = 50, and 200 becomes 150. The
        // query is cut to 160 characters before URL encoding, so the encoded parameter can be
        // longer than that.
        val trimmed = query.take(160)
        val encoded = URLEncoder.encode(trimmed, "UTF-8")
        val result = client.getObject("/api/app/v1/search/suggest?q=$encoded&area=all&scope=${scope.value}&limit=$requestedLimit")
        // The cast on the next line assumes that any result which is not a Failure is a Success.
        if (result is ApiResult.Failure) return result
        val data = (result as ApiResult.Success).value.optJSONObject("data")
        // A missing data object or results array counts as a failure, while an empty array gives
        // an empty successful result.
        val array = data?.optJSONArray("results") ?: return ApiResult.Failure("Поиск вернул неожиданный ответ.")
        // Array elements that are not objects, or that toSuggestion rejects, are skipped without
        // error.
        val mapped = (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.toSuggestion() }
        // More results are signalled when the server sets either hasMore or limited.
        val suggestions = SearchSuggestions(
            results = mergeSearchSuggestions(mapped),
            partial = data.optBoolean("partial"),
            hasMore = data.optBoolean("hasMore") || data.optBoolean("limited"),
        )
        return ApiResult.Success(suggestions)
    }

    /** Загружает с сервера примеры поисковых запросов. */
    suspend fun examples(): ApiResult<List<String>> {
        val result = client.getObject("/api/app/v1/search/examples")
        if (result is ApiResult.Failure) return result
        val data = (result as ApiResult.Success).value.optJSONObject("data")
        val examples = data?.optJSONArray("examples") ?: return ApiResult.Failure("Не удалось загрузить примеры поиска.")
        // Each example is trimmed and blank ones are dropped. At most the first 20 remaining
        // examples are kept.
        val values = (0 until examples.length())
            .mapNotNull { examples.optString(it).trim().takeIf(String::isNotBlank) }
            .take(20)
        return ApiResult.Success(values)
    }
}

/**
 * This is the merge key. A file result keys on media kind and file id, and other results key on
 * work, then category, then type and id. For example, two results both carrying work 42 and no
 * file collapse into media:42.
 */
val SearchSuggestion.resultKey: String
    get() = when {
        fileId != null && fileKind != null -> "file:$fileKind:$fileId"
        workId != null -> "media:$workId"
        categoryId != null -> "category:$categoryId"
        else -> "$type:$id"
    }

/**
 * Returns null when title, id or type is absent. For a file target, mediaKind must be audio or
 * video and must equal the item's own type.
 */
fun JSONObject.toSuggestion(): SearchSuggestion? {
    val title = nullableText("title") ?: return null
    val id = nullableText("id") ?: return null
    val type = nullableText("type") ?: return null
    val target = optJSONObject("target")
    val targetKind = target?.nullableText("kind")
    val targetFile = target?.takeIf { targetKind == "file" }
    val targetMediaKind = targetFile
        ?.nullableText("mediaKind")
        ?.takeIf { it == "audio" || it == "video" }
        ?.takeIf { it == type }
    val targetFileId = targetFile?.positiveId("fileId")
    val targetWorkId = if (targetKind == "file") target?.positiveId("workId") else null
    // Файловая цель без вида медиа, id файла или id произведения отбрасывается.
    if (targetKind == "file" && (targetMediaKind == null || targetFileId == null || targetWorkId == null)) return null
    // This is the numeric tail of id after the "type:" prefix, used as a fallback id when there is
    // no target. For example, type author with id "author:17" gives 17, while "author:x" or
    // "author:0" gives null.
    val targetCategoryId = id.removePrefix("$type:").toLongOrNull()?.takeIf { it > 0 }
    return SearchSuggestion(
        id = id,
        type = type,
        title = title,
        description = nullableText("description"),
        thumbUrl = nullableText("thumbUrl"),
        author = nullableText("author"),
        webUrl = nullableText("webUrl"),
        workId = when {
            targetKind == "file" -> targetWorkId
            targetKind == "work" -> target?.positiveId("workId")
            // Without a target, only media-like types use the id tail as their workId.
            target == null && targetCategoryId != null && type in setOf("work", "audio", "video", "book", "music", "lecture") -> targetCategoryId
            else -> null
        },
        authorId = when {
            targetKind == "author" -> target?.positiveId("authorId")
            target == null && type == "author" -> targetCategoryId
            else -> null
        },
        hasAudio = if (targetMediaKind != null) targetMediaKind == "audio" else optBoolean("hasAudio"),
        hasVideo = if (targetMediaKind != null) targetMediaKind == "video" else optBoolean("hasVideo"),
        hasBook = targetMediaKind == null && optBoolean("hasBook"),
        fileId = targetFileId,
        fileKind = targetMediaKind,
        categoryId = when {
            // A category id is set only for category-typed items, taken from a category target or,
            // when there is no target, from the id tail.
            type == "category" && targetKind == "category" -> target?.positiveId("categoryId")
            target == null && type == "category" -> targetCategoryId
            else -> null
        },
        // Положение текста берётся из настроек карточки.
        articleTextPosition = PublicationTextPosition.fromApi(
            optJSONObject("cardSettings")?.nullableText("textPosition")
        ),
        foreignAgentNotice = nullableText("foreignAgentNotice"),
    )
}

/**
 * Zero, negative or non-numeric values give null.
 */
private fun JSONObject.positiveId(key: String): Long? = nullableText(key)?.toLongOrNull()?.takeIf { it > 0 }

private fun JSONObject.nullableText(key: String): String? {
    if (isNull(key)) return null
    // JSON null, blank text and the literal string "null" all count as absent. Other values are
    // returned trimmed.
    return optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
}

// Подсказки с одинаковым ключом объединяются в одну карточку.
fun mergeSearchSuggestions(items: List<SearchSuggestion>): List<SearchSuggestion> {
    // The linked map keeps the order in which each key was first seen.
    val byKey = linkedMapOf<String, SearchSuggestion>()
    // A work result without a file first gains the media flag implied by its type, so a lecture
    // sets hasAudio and a book sets hasBook, before its key is computed.
    items.forEach { candidate ->
        val normalized = if (candidate.workId == null || candidate.fileId != null) candidate else candidate.copy(
            hasAudio = candidate.hasAudio || candidate.type in setOf("audio", "music", "lecture"),
            hasVideo = candidate.hasVideo || candidate.type == "video",
            hasBook = candidate.hasBook || candidate.type == "book",
        )
        val key = normalized.resultKey
        val existing = byKey[key]
        byKey[key] = if (existing == null) {
            normalized
        } else {
            // A merged card keeps the first non-null thumbnail, author and notice, the longer of
            // the two descriptions, and every media flag set by either entry.
            existing.copy(
                description = listOfNotNull(existing.description, normalized.description).maxByOrNull(String::length),
                thumbUrl = existing.thumbUrl ?: normalized.thumbUrl,
                author = existing.author ?: normalized.author,
                hasAudio = existing.hasAudio || normalized.hasAudio,
                hasVideo = existing.hasVideo || normalized.hasVideo,
                hasBook = existing.hasBook || normalized.hasBook,
                foreignAgentNotice = existing.foreignAgentNotice ?: normalized.foreignAgentNotice,
            )
        }
    }
    return byKey.values.toList()
}
