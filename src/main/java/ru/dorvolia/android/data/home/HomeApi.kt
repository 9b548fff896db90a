/*
 * Loads the home-screen data from the app API through SafeApiClient: topics, slides, the home
 * blocks, paged feeds and the full list of active person campaigns. Each request method sends a
 * GET and passes a Failure through unchanged. On success it checks that the expected JSON array is
 * present before handing the object to a parsing extension. A missing array becomes a Failure
 * carrying a user-facing message. Apart from the client, nothing is kept between calls;
 * allCampaigns keeps its own accumulators only while it pages.
 */
package ru.dorvolia.android.data.home

import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class HomeApi(
    private val client: SafeApiClient = SafeApiClient()
) {
    /**
     * Builds a new MediaCatalogApi on this same client for each call, so topics go through the
     * same client as the other requests here.
     */
    suspend fun topics(): ApiResult<List<MediaTopic>> = MediaCatalogApi(client).topics()

    suspend fun slides(): ApiResult<List<HomeSlide>> =
        when (val response = client.getObject("/api/app/v1/home/slides")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                val payload = response.value.optJSONObject("data")
                // A missing data object and a missing slides array both fail here. Parsing is then
                // given the whole response object, not payload.
                if (payload?.optJSONArray("slides") == null) {
                    ApiResult.Failure("Сервер вернул слайды в неожиданном формате.")
                } else {
                    ApiResult.Success(response.value.homeSlides())
                }
            }
        }

    /** The home view model's names: [home] and [blocks] load the screen, [promotedSlides] the slides. */
    suspend fun home(): ApiResult<HomePage> = screen()
    suspend fun blocks(): ApiResult<HomePage> = screen()
    suspend fun promotedSlides(): ApiResult<List<HomeSlide>> = slides()

    suspend fun screen(): ApiResult<HomePage> =
        when (val response = client.getObject("/api/app/v1/home")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                val payload = response.value.optJSONObject("data")
                // Only the presence of blocks is checked; the rest of data is left for homePage to
                // read.
                if (payload == null || payload.optJSONArray("blocks") == null) {
                    ApiResult.Failure("Сервер вернул главную в неожиданном формате.")
                } else {
                    ApiResult.Success(payload.homePage())
                }
            }
        }

    suspend fun feed(offset: Int, cursor: String? = null): ApiResult<HomeFeedPage> {
        // Negative offsets are clamped, so feed(-5) requests offset=0.
        val safeOffset = offset.coerceAtLeast(0)
        val path = buildString {
            append("/api/app/v1/home/feed?section=all&limit=12&offset=")
            append(safeOffset)
            // A null, empty or whitespace-only cursor is left out. Otherwise it is URL-encoded as
            // UTF-8, so characters such as & or = cannot break the query.
            if (!cursor.isNullOrBlank()) {
                append("&cursor=")
                append(URLEncoder.encode(cursor, Charsets.UTF_8.name()))
            }
        }
        return when (val response = client.getObject(path)) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                // Unlike slides and screen, the feed expects items at the top level of the
                // response, not under data.
                if (response.value.optJSONArray("items") == null) {
                    ApiResult.Failure("Сервер вернул ленту в неожиданном формате.")
                } else {
                    ApiResult.Success(response.value.homeFeedPage())
                }
            }
        }
    }

    suspend fun publications(
        section: HomePublicationSection,
        offset: Int
    ): ApiResult<HomeFeedPage> {
        // Uses a fixed page size of 10 and no cursor. The section is sent by its apiValue, and the
        // offset is clamped at zero as in feed.
        val path = "/api/app/v1/home/feed" +
            "?section=${section.apiValue}" +
            "&offset=${offset.coerceAtLeast(0)}" +
            "&limit=10"
        return when (val response = client.getObject(path)) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                if (response.value.optJSONArray("items") == null) {
                    ApiResult.Failure("Сервер вернул публикации в неожиданном формате.")
                } else {
                    ApiResult.Success(response.value.homeFeedPage())
                }
            }
        }
    }

    suspend fun allCampaigns(sort: HomeFundSort): ApiResult<HomeFundPage> {
        val collected = mutableListOf<HomeItem>()
        val financials = mutableMapOf<String, HomeFinancial>()
        var offset = 0
        // A random seed is sent only for the Default sort. The same seed is reused on every page,
        // so the server can keep one order across all offsets.
        val orderSeed = if (sort == HomeFundSort.Default) {
            "&orderSeed=${UUID.randomUUID()}"
        } else ""
        // Makes at most 20 requests of 200 items, so up to 4000 campaigns. If the server still
        // reports more after that, the loop ends and the failure below is returned.
        repeat(20) {
            val path = "/api/app/v1/fund/campaigns" +
                "?sort=${sort.apiValue}&kind=person&status=active" +
                "&limit=200&offset=$offset$orderSeed"
            val page = when (val response = client.getObject(path)) {
                is ApiResult.Failure -> return response
                is ApiResult.Success -> {
                    val data = response.value.optJSONObject("data")
                        ?.takeIf { it.optJSONArray("items") != null }
                        ?: return ApiResult.Failure(
                            "Сервер вернул список сборов в неожиданном формате."
                        )
                    data
                }
            }
            // Items accumulate across pages. Financials merge by key, so a later page's entry
            // replaces an earlier one with the same key.
            collected += page.homeFundItems()
            financials += page.homeFinancials()
            val pagination = page.optJSONObject("pagination")
                ?: return ApiResult.Failure("Сервер не сообщил продолжение списка сборов.")
            if (!pagination.optBoolean("hasMore", false)) {
                // distinctBy keeps the first occurrence of each id, which drops items repeated
                // across page boundaries.
                val unique = collected.distinctBy { it.id }
                // Shuffle locally when the server did not apply the requested order seed.
                return ApiResult.Success(
                    HomeFundPage(
                        if (
                            sort == HomeFundSort.Default &&
                            page.optJSONObject("filters")?.optString("orderSeed") !=
                                orderSeed.substringAfter("&orderSeed=")
                        ) unique.randomHomeCampaigns() else unique,
                        financials
                    )
                )
            }
            // A missing nextOffset reads as -1. Requiring it to exceed the current offset stops
            // the same page from being requested again; for example, offset 200 with nextOffset
            // 200 fails.
            val nextOffset = pagination.optInt("nextOffset", -1)
            if (nextOffset <= offset) {
                return ApiResult.Failure("Сервер не смог продолжить список сборов.")
            }
            offset = nextOffset
        }
        return ApiResult.Failure(
            "Список сборов оказался слишком большим. Повторите загрузку позже."
        )
    }
}
