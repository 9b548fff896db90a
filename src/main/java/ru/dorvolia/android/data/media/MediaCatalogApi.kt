/*
 * Wraps media catalog GET requests on SafeApiClient and turns each JSON reply into a typed
 * ApiResult. Each method follows the same path. It checks or clamps its inputs, builds a request
 * path and passes a client Failure through unchanged. On Success it reads the top-level "data"
 * object and returns a Failure with a user-facing message when a required array or object is
 * absent. Entries whose parse yields null are skipped with mapNotNull rather than failing the
 * whole call. Bad slugs and bad ids are rejected locally, with false as the second Failure
 * argument, before any request is made.
 */
package ru.dorvolia.android.data.media

import java.net.URLEncoder
import org.json.JSONObject
import ru.dorvolia.android.data.content.parseContentBlocks
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

/**
 * Holds no state apart from the client, so calls are independent and may run in any order; the
 * client can be swapped through the constructor.
 */
class MediaCatalogApi(
    private val client: SafeApiClient = SafeApiClient(),
) {

    private companion object {
        /**
         * Accepts a single letter or digit, or a string that starts and ends with a letter or
         * digit and has only letters, digits, underscores or hyphens in between. For example,
         * "ivan-petrov" matches, while "-ivan" and "ivan_" do not. Both author and category slugs
         * are checked with this pattern.
         */
        val AUTHOR_SLUG = Regex("^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_-]*[\\p{L}\\p{N}])?$")
    }

    /**
     * Keeps only the unavailable ids from workAvailability and drops the per-item notices.
     */
    suspend fun unavailableWorks(workIds: List<Long>): ApiResult<Set<Long>> =
        when (val result = workAvailability(workIds)) {
            is ApiResult.Success -> ApiResult.Success(result.value.unavailableIds)
            is ApiResult.Failure -> result
        }

    suspend fun workAvailability(workIds: List<Long>): ApiResult<MediaWorkAvailability> {
        // Duplicates are removed before validation, so [5, 5, 7] counts as two ids and is sent as
        // "5,7".
        val ids = workIds.distinct()
        // An empty request succeeds at once with nothing unavailable, and no network call is made.
        if (ids.isEmpty()) return ApiResult.Success(MediaWorkAvailability(emptySet()))
        // The 100-id cap applies after deduplication, and a single zero or negative id rejects the
        // whole list.
        if (ids.size > 100 || ids.any { it <= 0L }) return ApiResult.Failure("Некорректный список произведений.", false)
        return when (val result = client.getObject("/api/app/v1/media/cards?ids=${ids.joinToString(",")}")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val data = result.value.optJSONObject("data")
                val items = data?.optJSONArray("items")
                val unavailable = data?.optJSONArray("unavailableIds")
                val malformed = ApiResult.Failure("Сервер вернул проверку материалов в неожиданном формате.")
                // A non-empty "errors" array makes the reply malformed, even when both lists are
                // present.
                if (items == null || unavailable == null || result.value.optJSONArray("errors")?.length()?.let { it > 0 } == true) {
                    malformed
                } else {
                    val unavailableIds = mutableSetOf<Long>()
                    val seen = mutableSetOf<Long>()
                    val noticesById = mutableMapOf<Long, String?>()
                    // Every requested id must appear exactly once, either as unavailable or as an item.
                    for (index in 0 until unavailable.length()) {
                        // Ids go through toString and then toLongOrNull, so both 42 and "42" are
                        // accepted. A null or non-numeric entry aborts the whole function with the
                        // malformed Failure.
                        val id = unavailable.opt(index)?.toString()?.toLongOrNull() ?: return malformed
                        // The seen set is shared by both loops, so an id that appears twice, or in
                        // both unavailableIds and items, is rejected. An id that was never
                        // requested is rejected as well.
                        if (id !in ids || !seen.add(id)) return malformed
                        unavailableIds += id
                    }
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: return malformed
                        val id = item.opt("id")?.toString()?.toLongOrNull() ?: return malformed
                        if (id !in ids || !seen.add(id)) return malformed
                        // Notices are recorded only for available items, and the stored value may
                        // be null when the item has no notice.
                        noticesById[id] = item.mediaText("foreignAgentNotice")
                    }
                    // Every requested id must be covered. For example, if 1, 2 and 3 are requested
                    // and the reply covers only 1 and 3, then seen is {1, 3}, which is not {1, 2,
                    // 3}, so the result is malformed.
                    if (seen != ids.toSet()) return malformed
                    ApiResult.Success(MediaWorkAvailability(unavailableIds, noticesById))
                }
            }
        }
    }

    /**
     * Validates the slug locally, resolves it to an author id and name, and fails if either is
     * missing from the reply.
     */
    suspend fun resolveAuthorSlug(slug: String): ApiResult<MediaAuthorLink> {
        if (slug.length > 255 || !slug.matches(AUTHOR_SLUG)) {
            return ApiResult.Failure("Некорректный адрес автора.", false)
        }
        // Encoding is still needed after the regex check, because \p{L} admits non-ASCII letters
        // such as Cyrillic.
        val encoded = URLEncoder.encode(slug, "UTF-8")
        return when (val result = client.getObject("/api/app/v1/media/authors/resolve?slug=$encoded")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val data = result.value.optJSONObject("data")
                // optLong yields 0 for a missing or non-numeric id, and takeIf turns 0 or a
                // negative value into null, so such replies fail.
                val id = data?.optLong("id")?.takeIf { it > 0L }
                val name = data?.mediaText("name")
                if (id != null && name != null) {
                    ApiResult.Success(MediaAuthorLink(id = id, name = name))
                } else {
                    ApiResult.Failure("Сервер не сообщил автора ссылки.")
                }
            }
        }
    }

    /** The media home rails under the name the catalog screen uses. */
    suspend fun overview(token: String? = null): ApiResult<List<MediaCatalogRail>> = home(token)

    /**
     * Rails lacking an id or a title are dropped. Each remaining rail keeps only the items that
     * mediaCard can parse.
     */
    suspend fun home(token: String? = null): ApiResult<List<MediaCatalogRail>> =
        when (val result = client.getObject("/api/app/v1/media/home", token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val rails = result.value.optJSONObject("data")?.optJSONArray("rails")
                if (rails == null) ApiResult.Failure("Сервер вернул медиатеку в неожиданном формате.") else {
                    ApiResult.Success(rails.mediaObjects().mapNotNull { railObject ->
                        railObject.mediaText("id")?.let { id ->
                            val title = railObject.mediaText("title") ?: return@mapNotNull null
                            MediaCatalogRail(
                                id = id,
                                title = title,
                                items = railObject.optJSONArray("items")
                                    .mediaObjects()
                                    .mapNotNull(JSONObject::mediaCard),
                            )
                        }
                    })
                }
            }
        }

    /**
     * A negative offset is sent as 0, and each page asks for 24 items. Unlike page, this call
     * forwards the token.
     */
    suspend fun continuePage(offset: Int, token: String?): ApiResult<MediaCatalogPage> =
        when (val result = client.getObject("/api/app/v1/media/continue?offset=${offset.coerceAtLeast(0)}&limit=24", token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> result.value.optJSONObject("data")?.mediaPage()?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Сервер вернул список продолжения в неожиданном формате.")
        }

    suspend fun categories(): ApiResult<List<MediaCategory>> =
        when (val result = client.getObject("/api/app/v1/media/catalog")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val categories = result.value.optJSONObject("data")?.optJSONArray("categories")
                if (categories == null) ApiResult.Failure("Сервер вернул рубрики в неожиданном формате.") else {
                    ApiResult.Success(categories.mediaObjects().mapNotNull(JSONObject::mediaCategory))
                }
            }
        }

    /**
     * Applies the same slug pattern and 255-character limit as author slugs, but returns a
     * category-specific message on both failure paths.
     */
    internal suspend fun resolveCategorySlug(slug: String): ApiResult<MediaCategory> {
        if (slug.length > 255 || !slug.matches(AUTHOR_SLUG)) {
            return ApiResult.Failure("Некорректный адрес раздела.", false)
        }
        val encoded = URLEncoder.encode(slug, "UTF-8")
        return when (val result = client.getObject("/api/app/v1/media/categories/resolve?slug=$encoded")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> result.value.optJSONObject("data")?.mediaCategory()?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Сервер не сообщил раздел ссылки.")
        }
    }

    suspend fun page(
        view: MediaView,
        sort: MediaSort,
        offset: Int,
        categoryId: Long? = null,
        authorId: Long? = null,
        material: String? = "all",
    ): ApiResult<MediaCatalogPage> {
        // A positive categoryId takes precedence over authorId. Zero or negative ids fall through,
        // so page(view, sort, 0, categoryId = 0, authorId = 7) uses the author path.
        val base = when {
            categoryId != null && categoryId > 0L -> "/api/app/v1/media/categories/$categoryId"
            authorId != null && authorId > 0L -> "/api/app/v1/media/authors/$authorId"
            else -> "/api/app/v1/media/items"
        }
        // Any value outside the four known materials, including null, is replaced with "all".
        val exactMaterial = material.takeIf { it in setOf("all", "music", "lectures", "audiobooks") } ?: "all"
        // Offset is clamped at 0 and limit is fixed at 24, the same page size that continuePage
        // uses.
        val path = "$base?type=${view.apiType}&material=$exactMaterial&sort=${sort.apiValue}&offset=${offset.coerceAtLeast(0)}&limit=24"
        return when (val result = client.getObject(path)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> result.value.optJSONObject("data")?.mediaPage()?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Сервер вернул список материалов в неожиданном формате.")
        }
    }

    /**
     * Pages authors 30 at a time. The reply must contain both an authors array and a pagination
     * object.
     */
    suspend fun authors(
        offset: Int,
        sort: MediaAuthorSort = MediaAuthorSort.POPULAR,
    ): ApiResult<MediaAuthorPage> =
        when (val result = client.getObject("/api/app/v1/media/authors?sort=${sort.apiValue}&offset=${offset.coerceAtLeast(0)}&limit=30")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val authors = result.value.optJSONObject("data")?.optJSONArray("authors")
                val pagination = result.value.optJSONObject("data")?.optJSONObject("pagination")
                if (authors == null) {
                    ApiResult.Failure("Сервер вернул авторов в неожиданном формате.")
                } else if (pagination == null) {
                    ApiResult.Failure("Сервер не сообщил продолжение авторов.")
                } else {
                    // A missing nextOffset defaults to -1, and any negative value becomes null, so
                    // a null nextOffset is all the caller gets when the server reports no usable
                    // continuation.
                    val nextOffset = pagination.optInt("nextOffset", -1).takeIf { it >= 0 }
                    ApiResult.Success(
                        MediaAuthorPage(
                            authors = authors.mediaObjects().mapNotNull(JSONObject::mediaAuthor),
                            nextOffset = nextOffset,
                        ),
                    )
                }
            }
        }

    suspend fun topics(): ApiResult<List<MediaTopic>> =
        when (val result = client.getObject("/api/app/v1/media/topics")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // Only a missing topics array is treated as a format error; topics that mediaTopic
                // cannot parse are skipped.
                val topics = result.value.optJSONObject("data")?.optJSONArray("topics")?.mediaObjects()
                if (topics == null) ApiResult.Failure("Сервер вернул темы в неожиданном формате.") else {
                    ApiResult.Success(topics.mapNotNull(JSONObject::mediaTopic))
                }
            }
        }

    /**
     * A non-positive id fails before any request is made, with false as the second argument, like
     * the other local input checks.
     */
    suspend fun topic(id: Long): ApiResult<MediaTopicDetail> {
        if (id <= 0L) return ApiResult.Failure("Неверный адрес темы.", false)
        return when (val result = client.getObject("/api/app/v1/media/topics/$id")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val data = result.value.optJSONObject("data")
                val topic = data?.optJSONObject("topic")?.mediaTopic()
                // Only data and a parsable topic are required, and every other field is optional.
                // Absent block arrays become empty lists through orEmpty. A video without a
                // positive id makes video null instead of failing the topic.
                if (data == null || topic == null) {
                    ApiResult.Failure("Сервер вернул тему в неожиданном формате.")
                } else {
                    ApiResult.Success(
                        MediaTopicDetail(
                            topic = topic,
                            articleTitle = data.mediaText("articleTitle"),
                            article = data.mediaText("article"),
                            works = data.optJSONArray("works").mediaObjects().mapNotNull(JSONObject::mediaCard),
                            related = data.optJSONArray("relatedTopics").mediaObjects().mapNotNull(JSONObject::mediaTopic),
                            summaryBlocks = data.optJSONArray("summaryBlocks")?.let(::parseContentBlocks).orEmpty(),
                            articleBlocks = data.optJSONArray("articleBlocks")?.let(::parseContentBlocks).orEmpty(),
                            quoteSections = data.optJSONArray("quoteSections").mediaObjects().mapNotNull { section ->
                                val sectionId = section.mediaText("id") ?: return@mapNotNull null
                                // A section without an id is dropped, and a missing title defaults
                                // to "Цитаты". Inside a section, quotes whose id is missing or not
                                // positive are skipped.
                                MediaTopicQuoteSection(
                                    id = sectionId,
                                    title = section.mediaText("title") ?: "Цитаты",
                                    subtitle = section.mediaText("subtitle"),
                                    quotes = section.optJSONArray("quotes").mediaObjects().mapNotNull { quote ->
                                        val quoteId = quote.optLong("id").takeIf { it > 0L } ?: return@mapNotNull null
                                        MediaTopicQuote(
                                            id = quoteId,
                                            title = quote.mediaText("title"),
                                            text = quote.mediaText("text"),
                                            imageUrl = quote.mediaText("imageUrl"),
                                            link = quote.mediaText("link"),
                                            blocks = quote.optJSONArray("textBlocks")?.let(::parseContentBlocks).orEmpty(),
                                        )
                                    },
                                )
                            },
                            bibleTitle = data.mediaText("bibleTitle"),
                            bibleCitation = data.mediaText("bibleCitation"),
                            bibleBlocks = data.optJSONArray("bibleBlocks")?.let(::parseContentBlocks).orEmpty(),
                            video = data.optJSONObject("video")?.let { video ->
                                MediaTopicVideo(
                                    id = video.optLong("id").takeIf { it > 0L } ?: return@let null,
                                    title = video.mediaText("title"),
                                    description = video.mediaText("description"),
                                    blocks = video.optJSONArray("descriptionBlocks")?.let(::parseContentBlocks).orEmpty(),
                                )
                            },
                            worksTitle = data.mediaText("worksTitle"),
                            relatedTitle = data.mediaText("relatedTitle"),
                        ),
                    )
                }
            }
        }
    }

}
