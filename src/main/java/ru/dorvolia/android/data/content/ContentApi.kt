package ru.dorvolia.android.data.content

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class ContentApi(private val client: SafeApiClient = SafeApiClient()) {
    /**
     * The href is URL-encoded. staticPage switches to the pages endpoint. A response without a
     * parseable "data" object becomes a Failure.
     */
    suspend fun resolve(url: String, staticPage: Boolean = false): ApiResult<ContentPage> =
        when (val result = client.getObject("/api/app/v1/content/${if (staticPage) "pages/resolve" else "resolve"}?href=${URLEncoder.encode(url, "UTF-8")}")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(
                result.value.optJSONObject("data")?.parseContent() ?: return ApiResult.Failure("Не удалось прочитать статью."),
            )
        }

    suspend fun get(kind: String, id: Long): ApiResult<ContentPage> {
        // Unknown kinds and non-positive ids fail before any request is made.
        if (kind !in setOf("blog","bible","fond_news") || id <= 0) return ApiResult.Failure("Неверный адрес статьи.", false)
        return when (val result = client.getObject("/api/app/v1/content/$kind/$id")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(
                result.value.optJSONObject("data")?.parseContent() ?: return ApiResult.Failure("Не удалось прочитать статью."),
            )
        }
    }
}
