/*
 * Renders a home-screen card as a horizontal pager with three pages when showDescription is true
 * and two when it is false. Page 0 shows the artwork, the optional middle page shows a
 * description, and the last page lists actions. When the description page is opened for a media
 * item, the code requests the text from the application's mediaDescriptions holder. It reads that
 * holder's cached texts and loading set as Compose state, so the page switches from a skeleton to
 * text when a request completes. A dot row below the pager mirrors the current page and jumps to a
 * page on tap.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.components.readingProgressEdge
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun HomeMiniCardPager(
    item: HomeItem,
    modifier: Modifier,
    mixed: Boolean,
    onClick: () -> Unit,
    onAction: (HomeContentAction) -> Unit,
    detailedDescription: String? = null,
    onNeedDescription: (() -> Unit)? = null,
    showDescription: Boolean = true,
    compact: Boolean = false
) {
    // The motion policy's decorative flag decides whether a dot tap animates the scroll or jumps
    // instantly.
    val decorative = LocalAppMotionPolicy.current.decorative
    // Без описания карточка состоит из двух страниц: обложка и действия.
    val pageCount = if (showDescription) 3 else 2
    // The pager state survives recomposition, so a current page index from before a
    // showDescription change can exceed the new page count.
    val pagerState = rememberPagerState(pageCount = { pageCount })
    val scope = rememberCoroutineScope()
    // The holder is null when descriptions are hidden or when the application context is not a
    // DorvoliaApplication. In both cases the cache and loading set below fall back to empty
    // collections.
    val descriptions = if (showDescription) {
        (LocalContext.current.applicationContext as? DorvoliaApplication)?.mediaDescriptions
    } else {
        null
    }
    // collectAsState recomposes this card whenever the holder publishes new descriptions or
    // loading work ids.
    val cachedDescriptions = descriptions?.descriptions?.collectAsState()?.value ?: emptyMap()
    val loadingWorks = descriptions?.loading?.collectAsState()?.value ?: emptySet()
    val workId = item.workId
    LaunchedEffect(showDescription) {
        // For example, if the pager sits on page 2 and showDescription turns false, pageCount
        // becomes 2 and the pager moves back to page 1.
        if (pagerState.currentPage >= pageCount) pagerState.scrollToPage(pageCount - 1)
    }
    // Описание медиа запрашивается, когда открыта страница описания.
    LaunchedEffect(item.id, pagerState.currentPage, showDescription) {
        if (showDescription && pagerState.currentPage == 1 && item.section == "media") {
            // A request needs a holder, a missing caller-supplied text and a non-null workId.
            // Without a holder, the caller's onNeedDescription is asked instead. If a holder
            // exists but one of the other conditions fails, nothing happens.
            if (descriptions != null && detailedDescription == null && workId != null) {
                descriptions.request(workId)
            } else if (descriptions == null) {
                onNeedDescription?.invoke()
            }
        }
    }
    Column(modifier.fillMaxSize().clip(RoundedCornerShape(19.dp)).readingProgressEdge(item).background(DorvoliaColors.surface)) {
        HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth()) { page ->
            when (page) {
                0 -> MediaArtworkCard(
                    item = item,
                    modifier = Modifier.fillMaxSize(),
                    mixed = mixed,
                    compact = compact,
                    onClick = onClick,
                    onAction = if (item.section == "media") onAction else null
                )
                // Without a description page, page 1 shows the actions. With one, the skeleton
                // appears only while this work is loading and no text is available from the caller
                // or the cache. Caller-supplied text takes priority over cached text.
                1 -> if (!showDescription) MiniActions(item, onAction, compact)
                    else if (workId in loadingWorks && detailedDescription == null && workId !in cachedDescriptions) {
                        MiniAnnouncementPlaceholder()
                    } else MiniAnnouncement(
                        item = item,
                        detailed = detailedDescription ?: cachedDescriptions[workId],
                        onClick = onClick
                    )
                else -> MiniActions(item, onAction, compact)
            }
        }
        // Индикатор страниц: нажатие на точку переключает страницу.
        Row(
            Modifier.fillMaxWidth().height(MediaCardLayout.dotsHeight).background(DorvoliaColors.surface),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each page gets one 24dp tap target. Its test tag combines the item id and the page
            // index, and its selected semantics follow the current page.
            repeat(pageCount) { page ->
                Box(
                    Modifier
                        .size(24.dp)
                        .testTag("media-page:${item.id}:$page")
                        .semantics(mergeDescendants = false) {
                            contentDescription = when {
                                page == 0 -> "Обложка карточки"
                                // Page 1 is labelled as the description only when that page
                                // exists. Otherwise it falls through to the actions label,
                                // matching the pager's content.
                                page == 1 && showDescription -> "Описание карточки"
                                else -> "Действия карточки"
                            }
                            selected = pagerState.currentPage == page
                        }
                        .clickable { scope.launch { if (decorative) pagerState.animateScrollToPage(page) else pagerState.scrollToPage(page) } },
                    contentAlignment = Alignment.Center
                ) {
                    // The active dot stretches to 12dp wide in the gold ink colour. Inactive dots
                    // stay 5dp in translucent muted grey.
                    Box(
                        Modifier
                            .size(width = if (pagerState.currentPage == page) 12.dp else 5.dp, height = 5.dp)
                            .background(
                                if (pagerState.currentPage == page) DorvoliaColors.goldInk else DorvoliaColors.muted.copy(alpha = .42f),
                                RoundedCornerShape(5.dp)
                            )
                    )
                }
            }
        }
    }
}

@Composable
private fun MiniAnnouncementPlaceholder() {
    // Three 14dp bars stand in for the description text while it loads.
    SkeletonGroup(Modifier.fillMaxSize().padding(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(3) {
                Box(Modifier.fillMaxWidth().height(14.dp).background(DorvoliaColors.softSurface, RoundedCornerShape(4.dp)))
            }
        }
    }
}

@Composable
private fun MiniAnnouncement(item: HomeItem, detailed: String?, onClick: () -> Unit) {
    // Длинное описание при переполнении скроллится внутри страницы.
    val text = expandedAnnouncement(item.description, detailed, item.subtitle)
    Column(
        Modifier
            .fillMaxSize()
            .background(DorvoliaColors.surface, RoundedCornerShape(19.dp))
            .verticalScroll(rememberScrollState())
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp)
    ) {
        // Taps outside links are forwarded to the same onClick as the column, so the whole page
        // behaves as one card.
        SiteLinkText(
            text = text,
            style = TextStyle(
                color = DorvoliaColors.ink,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontFamily = dorvoliaSerif
            ),
            onPlainClick = onClick
        )
    }
}

/**
 * Inputs are trimmed before comparison. A blank string therefore counts as empty, and null is
 * treated as an empty string.
 */
fun expandedAnnouncement(short: String?, detailed: String?, subtitle: String?): String {
    val shortText = short.orEmpty().trim()
    val detailedText = detailed.orEmpty().trim()
    return when {
        // Подробное описание предпочтительнее, если оно заметно длиннее краткого.
        detailedText.length > shortText.length + 24 -> detailedText
        shortText.isNotEmpty() -> shortText
        detailedText.isNotEmpty() -> detailedText
        // If both descriptions are empty, the trimmed subtitle is used, and the fixed placeholder
        // sentence is the last resort.
        !subtitle.isNullOrBlank() -> subtitle.trim()
        else -> "Описание материала пока не добавлено."
    }
}

@Composable
private fun MiniActions(item: HomeItem, onAction: (HomeContentAction) -> Unit, compact: Boolean = false) {
    // Actions come from mediaCardActions. READ is added for blog and Bible items, and for any
    // non-media item whose list is still empty.
    val actions = buildList {
        addAll(mediaCardActions(item))
        // Чтение добавляется для блога и Библии, а также для немедийных карточек без других действий.
        if (item.section in setOf("blog", "bible") || (isEmpty() && item.section != "media")) add(HomeContentAction.READ)
    }.distinct().sortedBy { if (it == HomeContentAction.READ) -1 else it.ordinal }
    Column(
        Modifier
            .fillMaxSize()
            .background(DorvoliaColors.surface, RoundedCornerShape(19.dp))
            .verticalScroll(rememberScrollState())
            .padding(if (compact) 6.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)
    ) {
        actions.forEach { action ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DorvoliaColors.softSurface).clickable { onAction(action) }.padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(action.cardIcon(), null, Modifier.size(if (compact) 16.dp else 18.dp), tint = DorvoliaColors.goldInk)
                Text(action.cardLabel(), color = DorvoliaColors.ink, fontSize = if (compact) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Collection controls are shown only for media items, centred below the action rows.
        if (item.section == "media") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                MediaCardCollectionActions(item)
            }
        }
    }
}
