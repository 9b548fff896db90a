/*
 * Fetches a publication kind's rubric lists and paged catalog items through the shared client,
 * turning each JSON reply into typed results. Both calls pass client failures through unchanged.
 * They return their own failure when the "data" object, or for pages its "items" array, is
 * missing. taxonomy fills three term lists with one helper, while page builds the query from kind,
 * optional filter and offset, then hands item parsing to homeFeedPage.
 */
package ru.dorvolia.android.data.content

import java.net.URLEncoder

import org.json.JSONObject

import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.homeFeedPage
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class PublicationCatalogApi(
    private val client: SafeApiClient = SafeApiClient()
) : PublicationCatalogGateway {
    override suspend fun taxonomy(kind: PublicationKind): ApiResult<PublicationTaxonomy> =
        when (val response = client.getObject("/api/app/v1/content/catalog/${kind.api}/taxonomy")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                // Only a missing data object fails; absent arrays inside it just give empty lists.
                val data = response.value.optJSONObject("data")
                    ?: return ApiResult.Failure("Не удалось прочитать рубрики.")
                ApiResult.Success(
                    PublicationTaxonomy(
                        categories = data.terms("categories"),
                        tags = data.terms("tags"),
                        authors = data.terms("authors")
                    )
                )
            }
        }

    // Terms without a usable slug or title are skipped; duplicates by slug keep the first one.
    private fun JSONObject.terms(name: String): List<PublicationTerm> {
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length())
            .mapNotNull { index ->
                val value = array.optJSONObject(index) ?: return@mapNotNull null
                // A JSON null can come back from optString as the text "null", so that text is
                // rejected like blank values.
                val slug = value.optString("slug").takeIf { it.isNotBlank() && it != "null" }
                    ?: return@mapNotNull null
                val title = value.optString("title").takeIf { it.isNotBlank() && it != "null" }
                    ?: return@mapNotNull null
                PublicationTerm(slug = slug, title = title)
            }
            .distinctBy { it.slug }
    }

    override suspend fun page(
        kind: PublicationKind,
        filter: PublicationFilter?,
        offset: Int
    ): ApiResult<HomeFeedPage> {
        val query = buildString {
            // Page size is fixed at 12, and a negative offset is clamped, so offset -5 requests
            // offset 0.
            append("/api/app/v1/content/catalog/${kind.api}?limit=12&offset=${offset.coerceAtLeast(0)}")
            filter?.let {
                // Both filter values are UTF-8 URL-encoded so spaces or Cyrillic stay valid in the
                // query; a space becomes '+'.
                append("&taxonomy=${URLEncoder.encode(it.taxonomy, "UTF-8")}")
                append("&slug=${URLEncoder.encode(it.slug, "UTF-8")}")
            }
        }
        return when (val response = client.getObject(query)) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                val data = response.value.optJSONObject("data")
                // The safe call also catches a missing data object, so data is non-null past this
                // guard.
                if (data?.optJSONArray("items") == null) {
                    return ApiResult.Failure("Не удалось прочитать каталог.")
                }
                ApiResult.Success(data.homeFeedPage())
            }
        }
    }
}
