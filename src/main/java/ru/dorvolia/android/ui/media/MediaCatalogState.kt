/*
 * Holds the media catalog screen's whole UI state as one immutable value. Each data section (site
 * route, rails, categories, authors, topics and the page of items) keeps its own loading flag,
 * error text and failure. Two derived properties choose which section's loading and failure the
 * screen shows, based on the view and on whether a category or author is selected. Site route
 * loading or error takes priority over every view.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.media.MediaAuthor
import ru.dorvolia.android.data.media.MediaAuthorSort
import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.data.media.MediaCatalogRail
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.media.MediaCategoryPathItem
import ru.dorvolia.android.data.media.MediaSort
import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.media.MediaTopicDetail
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.ApiResult

/**
 * The defaults describe the first frame: the overview view with rails loading and nothing else
 * requested yet.
 */
data class MediaCatalogState(
    val siteRouteLoading: Boolean = false,
    val siteRouteError: String? = null,
    val view: MediaView = MediaView.OVERVIEW,
    val sort: MediaSort = MediaSort.NEW,
    val categoryType: MediaView = MediaView.ALL,
    val material: String = "all",
    val rails: List<MediaCatalogRail> = emptyList(),
    val continueClearedBefore: Long = 0,
    val fundPromotions: List<FundCampaign> = emptyList(),
    val railsLoading: Boolean = true,
    val railsError: String? = null,
    val categories: List<MediaCategory> = emptyList(),
    val categoriesLoading: Boolean = false,
    val categoriesError: String? = null,
    val authors: List<MediaAuthor> = emptyList(),
    val authorSort: MediaAuthorSort = MediaAuthorSort.POPULAR,
    val authorsLoading: Boolean = false,
    val authorsError: String? = null,
    val nextAuthorOffset: Int? = 0,
    val authorId: Long? = null,
    val author: MediaAuthor? = null,
    val topics: List<MediaTopic> = emptyList(),
    val topicsLoading: Boolean = false,
    val topicsError: String? = null,
    val topicId: Long? = null,
    val selectedTopic: MediaTopic? = null,
    val topicDetail: MediaTopicDetail? = null,
    val categoryId: Long? = null,
    val category: MediaCategory? = null,
    val categoryPath: List<MediaCategoryPathItem> = emptyList(),
    val childCategories: List<MediaCategory> = emptyList(),
    val items: List<MediaCatalogCard> = emptyList(),
    val nextOffset: Int? = null,
    val total: Int? = null,
    val pageLoading: Boolean = false,
    val pageError: String? = null,
    val siteRouteFailure: ApiResult.Failure? = null,
    val railsFailure: ApiResult.Failure? = null,
    val categoriesFailure: ApiResult.Failure? = null,
    val authorsFailure: ApiResult.Failure? = null,
    val topicsFailure: ApiResult.Failure? = null,
    val pageFailure: ApiResult.Failure? = null,
) {
    // Checks run from top to bottom and the first match wins. For example, CATEGORIES with
    // categoryId 7 skips the category-list branch and falls through to pageLoading, because a
    // chosen category shows its page of items.
    val visibleLoading: Boolean
        get() = when {
            siteRouteLoading -> true
            view == MediaView.OVERVIEW -> railsLoading
            view == MediaView.CATEGORIES && categoryId == null -> categoriesLoading
            view == MediaView.AUTHORS && authorId == null -> authorsLoading
            view == MediaView.TOPICS -> topicsLoading
            else -> pageLoading
        }

    // A failure surfaces only while its section's error text is set, so clearing the error string
    // hides a stale failure object without resetting it.
    val visibleFailure: ApiResult.Failure?
        get() = when {
            // Here the error check is in the condition itself, so a route error shows
            // siteRouteFailure even when that failure is null.
            siteRouteError != null -> siteRouteFailure
            view == MediaView.OVERVIEW -> railsFailure.takeIf { railsError != null }
            view == MediaView.CATEGORIES && categoryId == null -> categoriesFailure.takeIf {
                categoriesError != null
            }
            view == MediaView.AUTHORS && authorId == null -> authorsFailure.takeIf { authorsError != null }
            view == MediaView.TOPICS -> topicsFailure.takeIf { topicsError != null }
            else -> pageFailure.takeIf { pageError != null }
        }
}
