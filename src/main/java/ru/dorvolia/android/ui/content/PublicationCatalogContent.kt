/*
 * Renders the scrolling catalog for one publication kind: a header, filter rails built from the
 * loaded taxonomy, a title for the active filter, publication rows and loading, empty or error
 * footers. PublicationCatalogContent holds only the scroll position and reads everything else from
 * PublicationCatalogState. User actions go back through callbacks. Term taps pass through
 * PublicationTermRail, which turns them into a PublicationFilter, or into null to clear it, before
 * calling onSelect. PublicationFilterLink draws the leading "Все" entry. Paging is driven by a
 * scroll-watching effect that calls onLoadMore near the end of the list.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.data.content.PublicationTerm
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.components.TextLinkRail
import ru.dorvolia.android.ui.home.HomeArticleRow
import ru.dorvolia.android.ui.home.HomeGridCard
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.loading.MediaGridSkeleton
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * A stateless screen: the caller must feed the new state back after each callback. Item keys are
 * fixed strings so that sections added or removed around them do not disturb the identity of the
 * others.
 */
@Composable
fun PublicationCatalogContent(
    kind: PublicationKind,
    state: PublicationCatalogState,
    onBack: () -> Unit,
    onSelect: (PublicationFilter?) -> Unit,
    onRetryTaxonomy: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onArticle: (HomeItem) -> Unit,
) {
    // Keyed on the filter, so each new filter gets a fresh list state that starts at the top. The
    // saver keeps the position across configuration changes.
    val listState = rememberSaveable(state.filter, saver = LazyListState.Saver) { LazyListState() }
    // The collector below runs for a long time, so it reads the latest onLoadMore through this
    // holder instead of keeping the lambda from its first composition.
    val onLoadMoreState = rememberUpdatedState(onLoadMore)
    // Restarting on these keys matters after a page arrives. The new flow emits its first value
    // afresh, so if the end is still within reach another page is requested, which
    // distinctUntilChanged would otherwise suppress.
    LaunchedEffect(listState, state.items.size, state.loading, state.hasMore, state.error) {
        // No request while a page is loading, when there are no more pages, or after an error; in
        // that last case only the retry button resumes paging.
        if (state.loading || !state.hasMore || state.error != null) return@LaunchedEffect
        // Request the next page once the last visible item is within three of the end.
        snapshotFlow {
            val layout = listState.layoutInfo
            // totalItemsCount counts every lazy item, including header, rails and footers, not
            // just publication rows. For example, with 20 items and the last visible index 17, 17
            // >= 17 fires. Without the > 0 check, an empty layout would give -1 >= -3 and fire.
            layout.totalItemsCount > 0 &&
                (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >= layout.totalItemsCount - 3
        }
            .distinctUntilChanged()
            .collect { if (it) onLoadMoreState.value() }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background)
            .statusBarsPadding(),
    ) {
        // The layout supplies the content width cap and the article and grid column counts used
        // below.
        val layout = HomeLayout.forWidth(maxWidth)
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = layout.maxContentWidth)
                .align(Alignment.TopCenter)
                .testTag("publication-list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 150.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item("header") {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "Назад",
                            tint = DorvoliaColors.ink,
                        )
                    }
                    Text(
                        kind.title,
                        modifier = Modifier.padding(top = 8.dp),
                        color = DorvoliaColors.ink,
                        fontSize = 26.sp,
                        fontFamily = dorvoliaSerif,
                    )
                }
            }
            item("categories-heading") {
                Text(
                    if (kind == PublicationKind.FUND_REPORTS) "Годы" else "Разделы",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = DorvoliaColors.muted,
                    fontSize = 12.sp,
                )
            }
            // The category rail is always present, even as an empty rail while the taxonomy is
            // null, and it carries the "Все" entry that clears the filter.
            item("categories") {
                PublicationTermRail(
                    state.taxonomy?.categories.orEmpty(),
                    "category",
                    state.filter,
                    onSelect,
                    includeAll = true,
                )
            }
            // Tags and authors appear only when the taxonomy has a non-empty list for them.
            state.taxonomy?.tags?.takeIf(List<PublicationTerm>::isNotEmpty)?.let { tags ->
                item("tags-heading") { Text("Темы", modifier = Modifier.padding(horizontal = 16.dp), color = DorvoliaColors.muted, fontSize = 12.sp) }
                item("tags") { PublicationTermRail(tags, "post_tag", state.filter, onSelect) }
            }
            state.taxonomy?.authors?.takeIf(List<PublicationTerm>::isNotEmpty)?.let { authors ->
                item("authors-heading") { Text("Авторы", modifier = Modifier.padding(horizontal = 16.dp), color = DorvoliaColors.muted, fontSize = 12.sp) }
                item("authors") { PublicationTermRail(authors, "writer", state.filter, onSelect) }
            }
            // A taxonomy failure gets its own retry, separate from the publication list error
            // further down.
            if (state.taxonomyError != null) {
                item("taxonomy-error") {
                    TextButton(onClick = onRetryTaxonomy) { Text("Повторить фильтры") }
                }
            }
            item("title") {
                // The active filter's slug is looked up across categories, then tags, then
                // authors, and the first match wins regardless of taxonomy. An unknown slug such
                // as "new-year" is shown as "new year". With no filter, the default depends on
                // kind.
                val selectedTitle = state.filter?.let { filter ->
                    (state.taxonomy?.categories.orEmpty() + state.taxonomy?.tags.orEmpty() + state.taxonomy?.authors.orEmpty())
                        .firstOrNull { it.slug == filter.slug }?.title ?: filter.slug.replace('-', ' ')
                } ?: if (kind == PublicationKind.FUND_REPORTS) "Все отчёты" else "Новые публикации"
                Text(
                    selectedTitle,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = DorvoliaColors.ink,
                    fontSize = 23.sp,
                    fontFamily = dorvoliaSerif,
                )
            }
            // BLOG and BIBLE use the article layout and its column count; every other kind uses
            // the card grid.
            val chunkSize = if (kind == PublicationKind.BLOG || kind == PublicationKind.BIBLE) {
                layout.articleColumns
            } else {
                layout.gridColumns
            }
            // Each row is keyed by its first item's id, so those ids must be distinct. Appending a
            // page at the end leaves earlier chunks, and their keys, unchanged.
            state.items.chunked(chunkSize).forEach { row ->
                item("row:${row.first().id}") {
                    if (kind == PublicationKind.BLOG || kind == PublicationKind.BIBLE) {
                        HomeArticleRow(
                            items = row,
                            columns = chunkSize,
                            modifier = Modifier.padding(horizontal = 16.dp),
                            onOpen = onArticle,
                        )
                    } else {
                        // Min intrinsic height, combined with fillMaxHeight on each card,
                        // stretches every card to the height of the tallest one in the row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { item ->
                                HomeGridCard(
                                    item = item,
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .testTag("publication:${item.id}"),
                                    onClick = { onArticle(item) },
                                )
                            }
                            // Spacers take the empty slots of a short last row so its cards keep
                            // the width of a full row. For example, 5 items in 3 columns give a
                            // last row of 2 cards and 1 spacer.
                            repeat(chunkSize - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // The skeleton shows two rows on the first load and one row under existing items while
            // the next page loads.
            if (state.loading) item("loading") {
                MediaGridSkeleton(chunkSize, rows = if (state.items.isEmpty()) 2 else 1)
            }
            // The empty message appears only once loading has finished with no items and no error,
            // so it never shows alongside the skeleton or the error block.
            if (!state.loading && state.items.isEmpty() && state.error == null) {
                item("empty") { Text("Публикации не найдены", color = DorvoliaColors.muted) }
            }
            // The error block follows any items already loaded, so a failed page does not hide
            // earlier results.
            if (state.error != null) {
                item("error") {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Text(state.error, color = DorvoliaColors.muted, fontSize = 13.sp)
                        TextButton(onClick = onRetry) { Text("Повторить") }
                    }
                }
            }
        }
    }
}

/**
 * A tap builds a filter from this rail's taxonomy and the term's slug. If that filter equals the
 * current one, null is sent instead, so tapping the selected term clears it. Highlighting applies
 * only when the selected filter belongs to this taxonomy, so a matching slug in another rail stays
 * unmarked. The taxonomy string also chooses the icon, and the folder icon is the fallback.
 */
@Composable
private fun PublicationTermRail(
    terms: List<PublicationTerm>,
    taxonomy: String,
    selected: PublicationFilter?,
    onSelect: (PublicationFilter?) -> Unit,
    includeAll: Boolean = false,
) {
    TextLinkRail(
        items = terms,
        key = PublicationTerm::slug,
        title = PublicationTerm::title,
        horizontalPadding = 16.dp,
        onClick = { term ->
            PublicationFilter(taxonomy, term.slug).let { onSelect(if (selected == it) null else it) }
        },
        modifier = Modifier.testTag("publication-terms:$taxonomy"),
        selectedKey = selected?.takeIf { it.taxonomy == taxonomy }?.slug,
        icon = when (taxonomy) {
            "writer" -> Icons.Outlined.PersonOutline
            "post_tag" -> Icons.Outlined.Tag
            else -> Icons.Outlined.FolderOpen
        },
        leading = if (includeAll) {
            {
                // "Все" counts as selected only when there is no filter at all. Its "category"
                // taxonomy serves only to pick the folder icon.
                PublicationFilterLink(
                    label = "Все",
                    taxonomy = "category",
                    selected = selected == null,
                    onClick = { onSelect(null) },
                )
            }
        } else {
            null
        },
    )
}

/**
 * A text link with a taxonomy icon. The selected state is shown only through the label's colour
 * and weight; the icon always keeps the gold tint.
 */
@Composable
private fun PublicationFilterLink(
    label: String,
    taxonomy: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Width is capped at 300 dp so a long label cannot take the whole rail.
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(vertical = 8.dp),
        modifier = Modifier.widthIn(max = 300.dp),
    ) {
        // The same taxonomy-to-icon mapping as in PublicationTermRail; both must change together
        // to stay consistent.
        Icon(
            imageVector = when (taxonomy) {
                "writer" -> Icons.Outlined.PersonOutline
                "post_tag" -> Icons.Outlined.Tag
                else -> Icons.Outlined.FolderOpen
            },
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = DorvoliaColors.goldInk,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (selected) DorvoliaColors.goldInk else DorvoliaColors.ink,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            fontSize = 16.sp,
        )
    }
}
