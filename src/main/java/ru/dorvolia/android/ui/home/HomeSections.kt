/*
 * Renders the sections of the home screen with Jetpack Compose. HomeBlockSection turns one
 * HomeBlock into a heading plus a body, choosing the body by the block's state, kind and id. The
 * bodies are a problem card, a video rail, fund stories, a media collection, a calendar or an info
 * card. HomeGridRow lays out a row of items either as articles or as mixed media and fund cards.
 * HomePublicationMoreLink draws the loading, error and "more" footer of a paged list. None of
 * these functions keeps its own state: data arrives through parameters, and taps leave only
 * through the passed callbacks.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeAction
import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.data.home.HomeFinancial
import ru.dorvolia.android.data.home.HomeFundSort
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomeVlogEpisode
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand

/**
 * Draws one home block as a SectionHeading, a 12.dp gap, then a body picked by the first matching
 * rule. When no rule draws anything, as with a calendar_day block whose calendar is null, only the
 * heading and gap remain.
 */
@Composable
fun HomeBlockSection(
    block: HomeBlock,
    inset: Dp,
    layout: HomeLayout,
    financials: Map<String, HomeFinancial>,
    fundItems: List<HomeItem>,
    fundLoaded: Boolean,
    fundSort: HomeFundSort,
    fundRevision: Int,
    financeLoading: Boolean,
    financeFailed: Boolean,
    promotedItemId: String?,
    onItem: (HomeItem) -> Unit,
    onAction: (HomeAction) -> Unit,
    onLink: (String?) -> Unit,
    onRetry: () -> Unit,
    onRetryFinancials: () -> Unit,
    onFundSort: (HomeFundSort) -> Unit,
    onFundDonate: (HomeItem) -> Unit,
    onVlogPlay: (HomeVlogEpisode) -> Unit = {},
    onSectionOpen: (() -> Unit)? = null
) {
    // The hero and latest blocks and empty blocks are not drawn as a section.
    if (block.id == "hero" || block.id == "latest" || block.state == "empty") {
        // Returning here skips the heading as well, so a skipped block takes no space at all.
        return
    }
    Column {
        SectionHeading(
            title = block.title,
            modifier = Modifier.padding(horizontal = inset),
            onOpen = onSectionOpen
        )
        Spacer(Modifier.height(12.dp))
        // Branch order matters here. "unavailable" is tested first, so an unavailable block of any
        // kind shows the problem card instead of its content. The fund test must come before the
        // general item_list test, or the fund block would fall into MediaCollection.
        when {
            block.state == "unavailable" -> HomeProblem(
                "Раздел временно недоступен",
                block.issue ?: "Остальная главная продолжает работать.",
                Modifier.padding(horizontal = inset),
                onRetry
            )
            // The third argument is 310.dp when layout.splitHero is true and 264.dp otherwise.
            block.kind == "video_list" -> HomeVlogRail(
                block.vlogEpisodes,
                inset,
                if (layout.splitHero) 310.dp else 264.dp,
                onVlogPlay
            )
            // Fund items come from the separately loaded list once fundLoaded is true. Before
            // that, the block's own items are used only while finances are not loading and
            // fundRevision is 0 or below. Example: fundLoaded=false, financeLoading=false and
            // fundRevision=0 gives block.items. The same with fundRevision=2 gives an empty list.
            // Card width is 1.3 times layout.fundCardWidth, so 200.dp becomes 260.dp.
            block.kind == "item_list" && block.id == "fund" -> FundStories(
                items = when {
                    fundLoaded -> fundItems
                    !financeLoading && fundRevision <= 0 -> block.items
                    else -> emptyList()
                },
                inset = inset,
                cardWidth = layout.fundCardWidth * 1.3f,
                sort = fundSort,
                financials = financials,
                financeLoading = financeLoading,
                financeFailed = financeFailed,
                onRetry = onRetryFinancials,
                onSort = onFundSort,
                onItem = onItem,
                onDonate = onFundDonate,
                revision = fundRevision
            )
            // Drops any item whose id equals promotedItemId, so the promoted item is not shown
            // twice.
            block.kind == "item_list" -> MediaCollection(
                items = block.items.filterNot { it.id == promotedItemId },
                inset = inset,
                cardWidth = layout.mediaCardWidth,
                onItem = onItem
            )
            // let returns null for a missing calendar, so nothing is drawn below the heading.
            block.kind == "calendar_day" -> block.calendar?.let { CalendarSection(it, inset, onLink) }
            else -> InfoSection(block, inset, onAction, onLink)
        }
    }
}

/**
 * The row fills the width and becomes clickable only when onOpen is given, so the whole heading is
 * the tap target. Without onOpen it keeps the caller's modifier unchanged and shows no arrow.
 */
@Composable
fun SectionHeading(
    title: String,
    modifier: Modifier = Modifier,
    count: Int? = null,
    onOpen: (() -> Unit)? = null
) {
    Row(
        modifier = if (onOpen != null) modifier.fillMaxWidth().clickable(onClick = onOpen) else modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // weight with fill=false lets a long title shrink to make room for the count and arrow,
        // without stretching a short one.
        Text(
            title,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.headlineMedium.copy(
                fontFamily = dorvoliaBrand,
                fontSize = 21.sp,
                lineHeight = 27.sp
            ),
            color = DorvoliaColors.ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (count != null) {
            // The count is pinned to the top of the row and nudged down 3.dp, so it sits beside
            // the title's first line rather than its middle.
            Text(
                count.toString(),
                modifier = Modifier.align(Alignment.Top).padding(top = 3.dp),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
                lineHeight = 14.sp
            )
        }
        if (onOpen != null) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                Modifier.size(24.dp),
                tint = DorvoliaColors.goldInk
            )
        }
    }
}

/**
 * Chooses the article layout only for a non-empty list in which every item is from "blog" or
 * "bible". An empty list, or any mix with other sections, goes to MediaCardRow.
 */
@Composable
fun HomeGridRow(
    items: List<HomeItem>,
    layout: HomeLayout,
    mixed: Boolean = false,
    detailedDescriptions: Map<String, String> = emptyMap(),
    onNeedDescription: (HomeItem) -> Unit = {},
    financials: Map<String, HomeFinancial> = emptyMap(),
    onFundDonate: ((HomeItem) -> Unit)? = null,
    articleHeight: Dp? = null,
    articleColumns: Int = layout.articleColumns,
    gridColumns: Int = layout.mediaGridColumns,
    onContentAction: (HomeItem, HomeContentAction) -> Unit,
    onItem: (HomeItem) -> Unit
) {
    if (items.isNotEmpty() && items.all { it.section == "blog" || it.section == "bible" }) {
        HomeArticleRow(
            items = items,
            columns = articleColumns,
            modifier = Modifier.padding(horizontal = layout.pageInset),
            cardHeight = articleHeight,
            onOpen = onItem
        )
        return
    }
    // The fallback card height is computed from the current font scale, so larger system text
    // gives taller cards.
    MediaCardRow(
        items = items,
        columns = gridColumns,
        fallbackHeight = layout.gridCardHeight(LocalDensity.current.fontScale),
        textFundNews = mixed
    ) { item, modifier ->
        if (item.section == "fond") {
            // Items from section "fond" get fund story cards, with their financial entry looked up
            // by id, which may be null. Donate taps go to onFundDonate when it is given and to
            // onItem otherwise.
            HomeFundStoryCard(item, layout.fundCardWidth, financials[item.id], false, false, modifier, true, { onItem(item) }, { (onFundDonate ?: onItem)(item) })
        } else {
            HomeGridCard(
            item = item,
            onContentAction = { onContentAction(item, it) },
            detailedDescription = detailedDescriptions[item.id],
            onNeedDescription = { onNeedDescription(item) },
            modifier = modifier,
            mixed = mixed,
            coverHeight = layout.gridCoverHeight,
            onClick = { onItem(item) }
        )
        }
    }
}

/**
 * The error line and the button are independent. An error with hasMore shows both, and the button
 * label turns into "Повторить" while calling the same onMore. Loading hides the button. When not
 * loading and hasMore is false, only the error line (if any) is shown.
 */
@Composable
fun HomePublicationMoreLink(
    page: HomePublicationPage,
    inset: Dp,
    onMore: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = inset, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        page.error?.let {
            Text(
                "Не удалось загрузить материалы",
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (page.loading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(10.dp).size(16.dp),
                strokeWidth = 2.dp,
                color = DorvoliaColors.goldInk
            )
        } else if (page.hasMore) {
            Row(
                modifier = Modifier.clickable(onClick = onMore)
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (page.error == null) "Ещё" else "Повторить",
                    color = DorvoliaColors.ink,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = 12.sp)
                )
                Spacer(Modifier.width(5.dp))
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    Modifier.size(16.dp),
                    tint = DorvoliaColors.goldInk
                )
            }
        }
    }
}

/**
 * Only the "Повторить" label is clickable, not the whole card. The detail text is cut to three
 * lines with an ellipsis.
 */
@Composable
fun HomeProblem(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit
) {
    Surface(modifier, shape = RoundedCornerShape(19.dp), color = DorvoliaColors.surface) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp))
                Text(
                    detail,
                    color = DorvoliaColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                "Повторить",
                Modifier.clickable(onClick = onRetry).padding(8.dp),
                color = DorvoliaColors.goldInk,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Readings are listed before events, and at most five entries are shown in total. Example: 3
 * readings and 4 events show all 3 readings and the first 2 events.
 */
@Composable
private fun CalendarSection(calendar: HomeCalendar, inset: Dp, onLink: (String?) -> Unit) {
    // Date and title are each drawn only when present, so a calendar without them starts directly
    // with its entries.
    Column(Modifier.padding(horizontal = inset), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        calendar.date?.let {
            Text(it, color = DorvoliaColors.goldInk, style = MaterialTheme.typography.labelLarge)
        }
        calendar.title?.let { Text(it, style = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp)) }
        (calendar.readings + calendar.events).take(5).forEach { entry ->
            Row(
                Modifier.fillMaxWidth().background(DorvoliaColors.surface, RoundedCornerShape(16.dp))
                    .clickable { onLink(entry.webUrl ?: calendar.webUrl) }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) keeps the trailing arrow visible however long the entry title is.
                Text(
                    entry.title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = DorvoliaColors.muted)
            }
        }
        // This link always calls onLink with calendar.webUrl, even when that is null. Entry rows
        // use their own webUrl first and fall back to the calendar's.
        Text(
            "Открыть календарь",
            Modifier.clickable { onLink(calendar.webUrl) }.padding(10.dp),
            color = DorvoliaColors.goldInk,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Only the first action of the block is used. Tapping anywhere on the card runs that action, or
 * opens block.webUrl when the block has no actions.
 */
@Composable
private fun InfoSection(
    block: HomeBlock,
    inset: Dp,
    onAction: (HomeAction) -> Unit,
    onLink: (String?) -> Unit
) {
    val action = block.actions.firstOrNull()
    Surface(Modifier.padding(horizontal = inset), shape = RoundedCornerShape(19.dp), color = DorvoliaColors.surface) {
        Row(
            Modifier.fillMaxWidth()
                .clickable { action?.let(onAction) ?: onLink(block.webUrl) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // A null description falls back to a mailings-specific prompt when the block id is
                // "mailings", and to a generic one otherwise.
                Text(
                    block.description ?: if (block.id == "mailings") {
                        "Выберите, какие новости получать от Предания."
                    } else {
                        "Откройте раздел Предания."
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(7.dp))
                // The label shows the action's title, or "Открыть" when there is no action and the
                // tap opens the web link instead.
                Text(
                    action?.title ?: "Открыть",
                    color = DorvoliaColors.goldInk,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = DorvoliaColors.muted)
        }
    }
}
