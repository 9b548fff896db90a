/*
 * Renders search suggestions as one lazy list: rails for authors and categories on top, then the
 * titled groups from searchResultGroups. Each group is laid out as a grid, article columns or a
 * flat list, depending on its items. A group first shows two rows and grows by two rows per tap on
 * its "Ещё" button, for up to five taps; a tap also calls onLoadMore when canLoadMore is true.
 * Every open goes through searchResultsOpen, which reports analytics and calls onOpenResult before
 * it routes. Expansion counts live in state remembered under paginationKey, so a new key resets
 * them all.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.data.search.resultKey
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
internal fun SearchResults(
    results: List<SearchSuggestion>,
    layout: HomeLayout,
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onAction: (Long, HomeContentAction) -> Unit,
    onFile: (Long, Long, String) -> Unit,
    onOpenResult: () -> Unit = {},
    hasPlayer: Boolean = false,
    onCategory: ((Long, String) -> Unit)? = null,
    paginationKey: String = "",
    canLoadMore: Boolean = false,
    loadingMore: Boolean = false,
    moreError: String? = null,
    onLoadMore: () -> Unit = {},
    onRetryMore: () -> Unit = {},
) {
    val context = LocalContext.current
    // The grid never exceeds three columns, even if the layout reports more.
    val columns = layout.gridColumns.coerceAtMost(3)
    val density = LocalDensity.current
    // Card height comes from the layout and depends on the current font scale.
    val cardHeight = layout.gridCardHeight(density.fontScale)
    // Сколько раз раскрыта каждая группа; сбрасывается при смене paginationKey.
    var expandedCounts by remember(paginationKey) { mutableStateOf(mapOf<String, Int>()) }
    // Authors and blog authors share one rail. searchResultGroups leaves these types out of its
    // content groups, but one with a workId or fileId still lands in a media or file group.
    val authors = results.filter { it.type == "author" || it.type == "blog_author" }
    val categories = results.filter { it.type == "category" }

    // A local function, so the rails can take it as a (SearchSuggestion) -> Unit reference.
    fun open(item: SearchSuggestion) = searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, item)

    val groups = searchResultGroups(results)
    LazyColumn(
        contentPadding = PaddingValues(
            top = 16.dp,
            bottom = miniPlayerContentPadding(hasPlayer, 140.dp),
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (authors.isNotEmpty()) item(key = "authors") {
            SearchEntityRail(
                authors,
                Icons.Default.Person,
                "search-authors",
                ::open,
            )
        }
        if (categories.isNotEmpty()) item(key = "categories") {
            SearchEntityRail(
                categories,
                Icons.Outlined.Folder,
                "search-categories",
                ::open,
            )
        }
        // Groups arrive in a fixed order with empty ones removed. Each title is used in item keys
        // and as the expandedCounts key, so titles must stay distinct.
        groups.forEach { (title, source) ->
            item(key = "heading:$title") {
                Text(
                    title,
                    color = DorvoliaColors.ink,
                    fontSize = 23.sp,
                    fontFamily = dorvoliaSerif,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(
                        start = 16.dp,
                        top = 14.dp,
                        bottom = 4.dp,
                    ),
                )
            }
            // With 3 columns, expanded 0 shows take(6) and expanded 1 shows take(12).
            val expanded = expandedCounts[title] ?: 0
            // Каждое раскрытие группы добавляет по два ряда карточек.
            val visibleSource = source.take(columns * 2 * (expanded + 1))
            // Медиатека — сеткой, одни статьи — колонками, только файлы — списком.
            if (source.any { suggestion -> suggestion.fileId == null }) {
                // Any item outside blog_post and bible_post turns the whole group into the media
                // grid. Row keys are prefixed with the title, so the same result in two groups
                // still gets distinct keys.
                if (source.any { suggestion -> suggestion.type !in setOf("blog_post", "bible_post") }) {
                    val chunks = visibleSource.chunked(columns)
                    items(chunks.size, key = { index -> "$title:${chunks[index].first().resultKey}" }) { index ->
                        MediaRowItem(chunks, columns, cardHeight, onOpenResult, onFile, onWork, onAuthor, onCategory, context, onAction)(this, index)
                    }
                } else {
                    // With splitHero, articles pair up two per row; otherwise each row holds one
                    // article.
                    val articleColumns = if (layout.splitHero) 2 else 1
                    val chunks = visibleSource.chunked(articleColumns)
                    items(chunks.size, key = { index -> "$title:${chunks[index].first().resultKey}" }) { index ->
                        ArticleRowItem(chunks, articleColumns, onOpenResult, onFile, onWork, onAuthor, onCategory, context)(this, index)
                    }
                }
            } else items(visibleSource.size, key = { index -> visibleSource[index].resultKey }) { index ->
                SearchHitItem(visibleSource, onOpenResult, onFile, onWork, onAuthor, onCategory, context)(this, index)
            }
            // The button hides once expanded reaches 5, even if items are still hidden; with 3
            // columns that caps the group at 36 items. It also shows when every item is visible
            // but canLoadMore is true.
            if (expanded < 5 && (visibleSource.size < source.size || canLoadMore)) {
                item(key = "more:$title") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        TextButton(
                            enabled = !loadingMore,
                            onClick = {
                                expandedCounts = expandedCounts + (title to (expanded + 1))
                                if (canLoadMore) onLoadMore()
                            },
                        ) { Text(if (loadingMore) "Загружаем…" else "Ещё") }
                    }
                }
            }
        }
        // A single error row below all groups, whichever button started the failed load.
        if (moreError != null) {
            item(key = "more-error") {
                Column(Modifier.padding(16.dp)) {
                    Text(moreError, color = DorvoliaColors.error)
                    TextButton(
                        enabled = !loadingMore,
                        onClick = onRetryMore,
                    ) { Text("Повторить") }
                }
            }
        }
        // When nothing is grouped yet but more can be loaded, this standalone button is the only
        // way to ask for more.
        if (groups.isEmpty() && canLoadMore) {
            item(key = "more-results") {
                TextButton(
                    enabled = !loadingMore,
                    onClick = onLoadMore,
                ) { Text("Найти ещё") }
            }
        }
    }
}

internal fun searchResultsReportResult(
    item: SearchSuggestion,
    content: AnalyticsContent? = null,
) {
    // An explicit content argument wins. Otherwise the first matching rule decides, so an item
    // with fileKind "audio" and workId 7 reports AUDIO, not WORK.
    AppTelemetry.track(
        AnalyticsEvent.SEARCH_RESULT_OPEN,
        AnalyticsProperties(
            content = content ?: when {
                item.fileKind == "audio" -> AnalyticsContent.AUDIO
                item.fileKind == "video" -> AnalyticsContent.VIDEO
                item.workId != null -> AnalyticsContent.WORK
                item.authorId != null -> AnalyticsContent.AUTHOR
                item.type in setOf("blog_post", "bible_post") ->
                    AnalyticsContent.ARTICLE
                item.type == "recipient" -> AnalyticsContent.CAMPAIGN
                item.type == "fond_news" -> AnalyticsContent.FUND_NEWS
                else -> AnalyticsContent.OTHER
            },
            contentId = item.fileId ?: item.workId ?: item.authorId ?: item.categoryId,
            workId = item.workId,
        ),
    )
}


internal fun searchResultsOpen(
    onOpenResult: () -> Unit,
    onFile: (Long, Long, String) -> Unit,
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onCategory: ((Long, String) -> Unit)?,
    context: Context,
    item: SearchSuggestion,
) {
    // Reporting and onOpenResult run before navigation on every route, including the web fallback.
    searchResultsReportResult(item)
    onOpenResult()
    val workId = item.workId
    val fileId = item.fileId
    val kind = item.fileKind
    // A file route needs workId, fileId and fileKind together. With workId 5, fileId 9 and no
    // kind, this falls through to onWork(5).
    if (workId != null && fileId != null && kind != null) {
        onFile(workId, fileId, kind)
    } else if (workId != null) {
        onWork(workId)
    } else if (item.authorId != null) {
        onAuthor(item.authorId, item.title)
    } else if (item.categoryId != null && onCategory != null) {
        onCategory(item.categoryId, item.title)
    } else {
        SiteLinks.open(context, item.webUrl)
    }
}


@Composable
private fun SearchEntityRail(
    items: List<SearchSuggestion>,
    icon: ImageVector,
    tag: String,
    onOpen: (SearchSuggestion) -> Unit,
) {
    LazyRow(
        modifier = Modifier.testTag(tag),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(items.size, key = SearchEntityRailKey({ it.resultKey }, items)) { index ->
            SearchEntityRailItemContent(items, onOpen, icon)(this, index)
        }
    }
}

/**
 * Splits results into files (any fileId), media (no fileId, but a workId or a media-like type) and
 * content (everything else, minus authors and categories). Content is then split by type into
 * articles, Bible posts, fund items and a final group for all remaining types. Empty groups are
 * dropped, and the listed order is the display order.
 */
fun searchResultGroups(results: List<SearchSuggestion>): List<Pair<String, List<SearchSuggestion>>> {
    val files = results.filter { it.fileId != null }
    val media = results.filter {
        it.fileId == null &&
            (it.workId != null || it.type in setOf("work", "audio", "video", "book", "music", "lecture"))
    }
    val content = results.filter {
        // The membership checks compare by equality, so an item equal to one already in files or
        // media is kept out of content as well.
        it !in files &&
            it !in media &&
            it.type !in setOf("author", "blog_author", "category")
    }
    return listOf(
        "Медиатека" to media,
        "Файлы в плейлистах" to files,
        "Статьи" to content.filter { it.type == "blog_post" },
        "Библия на Предании" to content.filter { it.type == "bible_post" },
        "Фонд" to content.filter { it.type == "recipient" || it.type == "fond_news" },
        "Рубрики и разделы" to content.filter {
            it.type !in setOf("blog_post", "bible_post", "recipient", "fond_news")
        },
    ).filter { it.second.isNotEmpty() }
}
