/*
 * Turns a media library web address into a MediaSiteRoute naming what the app should open. The
 * first path segment picks the section and the rest is the slug. Most sections map straight to a
 * Catalog with a fixed view, sort and material, and a positive numeric author slug gives an
 * Author. Category and topic slugs are searched in trees loaded from the MediaCatalogApi, load
 * failures are returned unchanged, and unknown sections open the whole catalog.
 */
@file:JvmName("MediaSiteRouteKt")

package ru.dorvolia.android.data.media

import java.net.URI
import ru.dorvolia.android.data.network.ApiResult

sealed interface MediaSiteRoute {
    /**
     * Defaults give newest first with no material filter; the audio sections set material to
     * audiobooks, lectures or music.
     */
    data class Catalog(
        val view: MediaView,
        val sort: MediaSort = MediaSort.NEW,
        val material: String = "all"
    ) : MediaSiteRoute
    data class Category(val value: MediaCategory) : MediaSiteRoute
    data class Author(val id: Long) : MediaSiteRoute
    data class Topic(val value: MediaTopic) : MediaSiteRoute
}

suspend fun MediaCatalogApi.resolveSiteRoute(url: String): ApiResult<MediaSiteRoute> {
    // A malformed address, or an opaque one whose path is null, throws inside runCatching and
    // becomes a failure.
    val path = runCatching { URI(url).path.trim('/') }
        .getOrElse { return ApiResult.Failure("Некорректный адрес медиатеки.", false) }
    val first = path.substringBefore('/')
    // For "/catalog/history/" the path is "catalog/history", so first is "catalog" and slug is
    // "history"; with no slash the slug is empty.
    val slug = path.substringAfter('/', "")
    // A node matches by its numeric id or by the last part of its link path.
    fun matches(id: Long, href: String?): Boolean = id.toString() == slug || runCatching {
        URI(href ?: "").path?.trim('/')?.substringAfter('/') == slug
    }.getOrDefault(false)

    // Depth first: a parent is checked before its children, and the first match in list order
    // wins.
    fun findCategory(nodes: List<MediaCategory>): MediaCategory? = nodes.firstNotNullOfOrNull { node ->
        if (matches(node.id, node.href)) node else findCategory(node.children)
    }
    fun findTopic(nodes: List<MediaTopic>): MediaTopic? = nodes.firstNotNullOfOrNull { node ->
        if (matches(node.id, node.href)) node else findTopic(node.children)
    }

    when (first) {
        "catalog", "rubric-page" -> if (slug.isEmpty()) {
            return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.CATEGORIES))
        } else {
            val categories = categories()
            if (categories is ApiResult.Failure) return categories
            val category = findCategory((categories as ApiResult.Success).value)
            if (category != null) return ApiResult.Success(MediaSiteRoute.Category(category))
            // A slug missing from the loaded tree is looked up once more through
            // resolveCategorySlug.
            return when (val resolved = resolveCategorySlug(slug)) {
                is ApiResult.Failure -> resolved
                is ApiResult.Success -> ApiResult.Success(MediaSiteRoute.Category(resolved.value))
            }
        }
        "tema" -> if (slug.isEmpty()) {
            return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.TOPICS))
        } else {
            val topics = topics()
            if (topics is ApiResult.Failure) return topics
            // Topics have no second lookup, so an unmatched slug is a failure.
            return findTopic((topics as ApiResult.Success).value)?.let { ApiResult.Success(MediaSiteRoute.Topic(it)) }
                ?: ApiResult.Failure("Тема ссылки не найдена.", false)
        }
        "authors", "popular-authors" -> return slug.toLongOrNull()
            ?.takeIf { it > 0 }
            ?.let { ApiResult.Success(MediaSiteRoute.Author(it)) }
            ?: ApiResult.Success(MediaSiteRoute.Catalog(MediaView.AUTHORS))
        "book", "books" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.BOOK))
        "audio" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.AUDIO))
        "audiobooks" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.AUDIO, material = "audiobooks"))
        "lectures" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.AUDIO, material = "lectures"))
        "music" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.AUDIO, material = "music"))
        "video" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.VIDEO))
        "popular" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.ALL, MediaSort.POPULAR))
        "recommended" -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.ALL, MediaSort.RECOMMENDED))
        else -> return ApiResult.Success(MediaSiteRoute.Catalog(MediaView.ALL))
    }
}
