package ru.dorvolia.android.data.search

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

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
        // The query is cut to 160 characters before encoding to bound the URL length.
        val trimmed = query.take(160)
        val encoded = URLEncoder.encode(trimmed, "UTF-8")
        val result = client.getObject("/api/app/v1/search/suggest?q=$encoded&area=all&scope=${scope.value}&limit=$requestedLimit")
        if (result is ApiResult.Failure) return result
        val data = (result as ApiResult.Success).value.optJSONObject("data")
        // A missing "data" object or "results" array becomes a Failure, while an empty array is a
        // valid empty result.
        val array = data?.optJSONArray("results") ?: return ApiResult.Failure("Поиск вернул неожиданный ответ.")
        // Entries that are not objects, or that toSuggestion rejects, are dropped silently.
        val mapped = (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.toSuggestion() }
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
        // Values are trimmed before the blank check, and at most 20 are kept.
        val values = (0 until examples.length())
            .mapNotNull { examples.optString(it).trim().takeIf(String::isNotBlank) }
            .take(20)
        return ApiResult.Success(values)
    }
}
