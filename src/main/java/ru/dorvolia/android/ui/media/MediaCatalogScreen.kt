/*
 * Renders the media catalog as one lazy column whose content follows MediaCatalogViewModel state.
 * The column shows the view chips, then overview rails, a category tree, an author list, topics,
 * or a paged grid of cards. Navigation arguments (category id, author id, site route) are pushed
 * into the model by launched effects. Selections made inside the page live in the model and are
 * unwound by back handlers before navigation back. Scroll position feeds LoadMoreCollector, and
 * MediaCatalogScrollReset gets a key built from the view, selections, sort and filters. Loading,
 * error and empty items follow the content, with the bottom bar and the donation sheet drawn over
 * it.
 */
package ru.dorvolia.android.ui.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.ui.fund.DonationSheet
import ru.dorvolia.android.ui.fund.FundCampaignCard
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.loading.AuthorDetailSkeleton
import ru.dorvolia.android.ui.loading.MediaGridSkeleton
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * The media tab and its `media:*` pages. Each navigation entry has its own view model: a category
 * or author page opens that category or author, a route page resolves the site link once.
 */
@Composable
fun MediaCatalogScreen(
    onHome: () -> Unit,
    onFund: () -> Unit,
    onMine: () -> Unit,
    onProfile: () -> Unit,
    onBible: () -> Unit,
    onSearch: () -> Unit,
    onOpenWork: (Long) -> Unit,
    onWorkAction: (Long, HomeContentAction) -> Unit,
    onReadWork: (Long) -> Unit,
    hasQueuedPlayback: Boolean,
    authorId: Long? = null,
    authorName: String = "",
    route: String? = null,
    onAuthorBack: (() -> Unit)? = null,
    selectedCategoryId: Long? = null,
    categoryTitle: String = "",
    onOpenCategory: (MediaCategory) -> Unit,
    onBack: (() -> Unit)? = null,
    onMedia: () -> Unit = {},
    onOpenCatalog: () -> Unit = {},
    onOpenFund: (Long) -> Unit = {},
) {
    // The model comes from the navigation entry's store and reads the continue store from the
    // application.
    val app = LocalContext.current.applicationContext as DorvoliaApplication
    val model: MediaCatalogViewModel = viewModel(
        factory = remember(app) {
            viewModelFactory { initializer { MediaCatalogViewModel(continueStore = app.mediaContinue) } }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // A new owner generation rebinds, which reloads the rails and the continue timestamp.
    LaunchedEffect(model, auth.ownerGeneration) { model.bindAuth(app.auth, auth.ownerGeneration) }
    // Keyed on the id only, so a changed title alone does not reopen the category; the same holds
    // for the author below.
    LaunchedEffect(model, selectedCategoryId) { selectedCategoryId?.let { model.openCategoryId(it, categoryTitle) } }
    LaunchedEffect(model, authorId) { authorId?.let { model.openAuthorId(it, authorName) } }
    // A route page resolves its link once; returning to the page keeps what it opened.
    var routed by rememberSaveable(route) { mutableStateOf(false) }
    // routed is saved per route and set before the call, so recreation or a return to the page
    // does not resolve the link a second time.
    LaunchedEffect(model, route) {
        if (route != null && !routed) {
            routed = true
            model.openSiteRoute(route)
        }
    }
    // Only the visible failure and loading flags go here; page-level failures show as a list item
    // further down.
    RetryOnConnection(failure = state.visibleFailure, loading = state.visibleLoading, retry = model::retry)
    // Selections made inside this page close first; the page's own author or category goes back
    // through navigation.
    BackHandler(enabled = state.topicId != null) { model.closeTopic() }
    // At most one of the three handlers is enabled at a time: topic first, then an author picked
    // on this page, then a category picked on this page. An author or category passed in as an
    // argument is left to system back navigation.
    BackHandler(enabled = state.authorId != null && authorId == null && state.topicId == null) { model.closeAuthor() }
    BackHandler(enabled = state.categoryId != null && selectedCategoryId == null && state.authorId == null && state.topicId == null) {
        model.closeCategory()
    }

    val listState = rememberLazyListState()
    MediaCatalogScrollReset(
        listState,
        "${state.view}:${state.categoryId}:${state.authorId}:${state.topicId}:${state.sort}:${state.material}:${state.categoryType}",
    )
    LaunchedEffect(listState, model) {
        // Emits the last visible item's index, or 0 when none is laid out. snapshotFlow only emits
        // when the index changes, so the collector sees each new value once.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(LoadMoreCollector(listState, model))
    }
    // Expanded category ids are held in a LongArray, which rememberSaveable can store in the
    // saved-state bundle.
    var expandedCategories by rememberSaveable { mutableStateOf(LongArray(0)) }
    // Quote toggles start empty again whenever another topic opens.
    var toggledQuotes by remember(state.topicId) { mutableStateOf(emptySet<Long>()) }
    var donation by remember { mutableStateOf<FundCampaign?>(null) }
    // READ goes to the reader route; every other action goes to onWorkAction with the card id.
    val onAction: (MediaCatalogCard, HomeContentAction) -> Unit = { card, action ->
        if (action == HomeContentAction.READ) onReadWork(card.id) else onWorkAction(card.id, action)
    }
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    Box(Modifier.fillMaxSize().background(DorvoliaColors.background)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val layout = HomeLayout.forWidth(maxWidth)
            val side = layout.pageInset
            val columns = layout.mediaGridColumns
            // topicOpen also widens or narrows the column through mediaCatalogColumnWidth.
            val topicOpen = state.view == MediaView.TOPICS && state.topicId != null
            // listView marks paged lists: any view outside the four browse views, or categories
            // and authors once one is selected. It gates the page skeleton, page errors and the
            // empty notice.
            val listView = state.view !in setOf(MediaView.OVERVIEW, MediaView.CATEGORIES, MediaView.AUTHORS, MediaView.TOPICS) ||
                (state.view == MediaView.CATEGORIES && state.categoryId != null) ||
                (state.view == MediaView.AUTHORS && state.authorId != null)
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .mediaCatalogColumnWidth(topicOpen, maxWidth, layout.maxContentWidth),
                contentPadding = PaddingValues(top = topInset, bottom = miniPlayerContentPadding(hasQueuedPlayback, 112.dp)),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item("header") {
                    Row(Modifier.fillMaxWidth().padding(start = side, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Back goes to the innermost selection: topic, then author, then category.
                        // An author or category passed as an argument uses the caller's callback
                        // when one is given; otherwise it closes in the model.
                        val back: (() -> Unit)? = when {
                            state.topicId != null -> model::closeTopic
                            state.authorId != null -> onAuthorBack.takeIf { authorId != null } ?: model::closeAuthor
                            state.categoryId != null -> onBack.takeIf { selectedCategoryId != null } ?: model::closeCategory
                            else -> onBack
                        }
                        // With nothing to go back to and no onBack, the header has no back button.
                        if (back != null) IconButton(onClick = back, content = ComposableSingletonsMediaCatalogScreen.backIcon)
                        Text("Медиатека", Modifier.weight(1f), color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 28.sp)
                        IconButton(onClick = onSearch) { Icon(Icons.Default.Search, contentDescription = "Поиск", tint = DorvoliaColors.ink) }
                    }
                }
                // The view chips show only at the top level, with no category, author or topic
                // selected.
                if (state.categoryId == null && state.authorId == null && state.topicId == null) {
                    item("views") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = side)) {
                            // CONTINUE gets no chip of its own.
                            items(MediaView.entries.filter { it != MediaView.CONTINUE }, key = { it.name }) { view ->
                                val selected = view == state.view
                                Row(
                                    Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(if (selected) DorvoliaColors.gold else DorvoliaColors.surface)
                                        .clickable { model.selectView(view) }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(mediaViewIcon(view), contentDescription = null, tint = if (selected) DorvoliaColors.onGold else DorvoliaColors.goldInk)
                                    Text(view.title, Modifier.padding(start = 6.dp), color = if (selected) DorvoliaColors.onGold else DorvoliaColors.ink, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
                when {
                    state.view == MediaView.OVERVIEW && state.categoryId == null && state.authorId == null -> {
                        // Promotions rotate from the view model's start, so each visit shows another first.
                        if (state.fundPromotions.isNotEmpty()) item("promotions") {
                            // promotionStart is taken modulo the campaign count and the list is
                            // rotated. For example, start 5 with campaigns a, b, c gives 2, so the
                            // order is c, a, b.
                            val start = model.promotionStart % state.fundPromotions.size
                            val promotions = state.fundPromotions.drop(start) + state.fundPromotions.take(start)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = side)) {
                                // Tapping a card opens the campaign page; its donate action sets
                                // the donation drawn as a sheet at the end of the screen.
                                items(promotions, key = { it.id }) { campaign ->
                                    FundCampaignCard(
                                        campaign,
                                        Modifier.width(layout.fundCardWidth),
                                        onClick = { onOpenFund(campaign.id) },
                                        onDonate = { donation = campaign },
                                    )
                                }
                            }
                        }
                        state.rails.forEach { rail ->
                            // The continue rail hides what was used before the last clearing.
                            val cards = if (rail.id == "continue") {
                                // An item without lastUsedAt counts as 0, so it never passes the
                                // strict comparison while the cutoff is 0 or more.
                                rail.items.filter { (it.lastUsedAt ?: 0L) > state.continueClearedBefore }
                            } else {
                                rail.items
                            }
                            // A rail left empty after filtering gets neither a heading nor rows.
                            if (cards.isNotEmpty()) {
                                item("rail:${rail.id}") {
                                    // Only the continue rail offers a clear action.
                                    MediaOverviewHeading(
                                        rail,
                                        side,
                                        onClear = if (rail.id == "continue") model::clearContinue else null,
                                        onOpen = { model.openRail(rail) },
                                    )
                                }
                                // The preview of the filtered copy is cut into rows of columns
                                // cards. Row keys combine the rail id and the first card id, so
                                // they stay unique when two rails share a work.
                                items(rail.copy(items = cards).preview(columns).chunked(columns), key = { "rail:${rail.id}:${it.first().id}" }) { row ->
                                    MediaGridRow(row, layout, onOpenWork, onAction)
                                }
                            }
                        }
                    }
                    state.view == MediaView.CATEGORIES && state.categoryId == null -> item("categories") {
                        MediaCategoryLinks(
                            state.categories,
                            expandedCategories.toSet(),
                            side,
                            onOpen = onOpenCategory,
                            onToggle = { category ->
                                expandedCategories = if (category.id in expandedCategories) {
                                    // Toggling removes or appends the id as a new array, which
                                    // assigns new saveable state and recomposes.
                                    expandedCategories.filter { it != category.id }.toLongArray()
                                } else {
                                    expandedCategories + category.id
                                }
                            },
                        )
                    }
                    state.view == MediaView.AUTHORS && state.authorId == null -> {
                        item("author-sort") { MediaAuthorSortMenu(state.authorSort, side, model::selectAuthorSort) }
                        items(state.authors, key = { "author:${it.id}" }) { author ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { model.openAuthor(author) }
                                    .padding(horizontal = side, vertical = 8.dp),
                            ) {
                                // The second line falls back from summary to the works count; with
                                // neither, only the name shows.
                                Text(author.name, color = DorvoliaColors.ink, fontSize = 17.sp)
                                (author.summary ?: author.worksCount?.let { "Произведений: $it" })?.let {
                                    Text(it, color = DorvoliaColors.muted, fontSize = 12.sp, maxLines = 2)
                                }
                            }
                        }
                    }
                    state.view == MediaView.TOPICS && state.topicId == null -> item("topics") {
                        MediaTopicLinks(state.topics, side, onClick = model::openTopic)
                    }
                    topicOpen -> {
                        state.selectedTopic?.let { mediaTopicHeader(it) }
                        // Topic entries are built with the current quote toggles, and tapping a
                        // quote flips its id in toggledQuotes.
                        state.topicDetail?.let { detail ->
                            mediaTopicBody(detail, mediaTopicEntries(detail, toggledQuotes)) { id ->
                                toggledQuotes = if (id in toggledQuotes) toggledQuotes - id else toggledQuotes + id
                            }
                            // Works and related topics each appear only when non-empty, under the
                            // detail's title or a fallback heading.
                            if (detail.works.isNotEmpty()) {
                                mediaTopicHeading("topic-works", detail.worksTitle ?: "Материалы")
                                items(detail.works.chunked(columns), key = { "topic-works:${it.first().id}" }) { row ->
                                    MediaGridRow(row, layout, onOpenWork, onAction)
                                }
                            }
                            if (detail.related.isNotEmpty()) {
                                mediaTopicHeading("topic-related", detail.relatedTitle ?: "Связанные темы")
                                item("topic-related-links") { MediaTopicLinks(detail.related, side, onClick = model::openTopic) }
                            }
                        }
                    }
                    else -> {
                        // While the author's first page loads, a placeholder stands in for the author.
                        if (state.authorId != null && state.pageLoading && state.items.isEmpty()) {
                            // The skeleton stands in only while the author's first page loads with
                            // no items yet; after that the loaded author header shows.
                            item("author") { AuthorDetailSkeleton(Modifier.padding(horizontal = side)) }
                        } else state.author?.takeIf { state.authorId != null }?.let { author ->
                            item("author") {
                                Column(Modifier.padding(horizontal = side)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(author.name, Modifier.weight(1f), color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 26.sp)
                                        MediaAuthorFavorite(author)
                                    }
                                    (author.biography ?: author.summary)?.let { Text(it, color = DorvoliaColors.muted, fontSize = 14.sp) }
                                }
                            }
                        }
                        // The toolbar's back invokes onBack only when it is non-null.
                        item("toolbar") {
                            MediaCatalogToolbar(
                                state = state,
                                side = side,
                                onBack = { onBack?.invoke() },
                                onSort = model::selectSort,
                                onMaterial = model::selectMaterial,
                                onCategoryType = model::selectCategoryType,
                                onCategory = onOpenCategory,
                                onMedia = onMedia,
                                onCatalog = onOpenCatalog,
                            )
                        }
                        // Subcategory links appear only inside a selected category that has
                        // children.
                        if (state.categoryId != null && state.childCategories.isNotEmpty()) {
                            item("children") { MediaSubcategoryLinks(state.childCategories, side, onOpenCategory) }
                        }
                        // The clear button shows only in the CONTINUE list and only when it has
                        // items.
                        if (state.view == MediaView.CONTINUE && state.items.isNotEmpty()) {
                            item("clear-continue") {
                                Row(Modifier.fillMaxWidth().padding(horizontal = side), horizontalArrangement = Arrangement.End) {
                                    IconButton(onClick = model::clearContinue, content = ComposableSingletonsMediaCatalogScreen.clearContinueIcon)
                                }
                            }
                        }
                        // chunked leaves a shorter last row when the count is not a multiple of
                        // columns; each row is keyed by its first card id.
                        items(state.items.chunked(columns), key = { "items:${it.first().id}" }) { row ->
                            MediaGridRow(row, layout, onOpenWork, onAction)
                        }
                    }
                }
                // The skeleton has two rows over an empty list, and one row under existing items
                // while a further page loads.
                if (state.visibleLoading || (listView && state.pageLoading)) {
                    item("loading") {
                        MediaGridSkeleton(columns, Modifier.padding(horizontal = side), rows = if (state.items.isEmpty()) 2 else 1)
                    }
                }
                (state.visibleFailure ?: state.pageFailure?.takeIf { listView && state.pageError != null })?.let { failure ->
                    item("error") {
                        // A visible failure takes precedence; a page failure shows only in list
                        // views and only while pageError is set.
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(failure.message, color = DorvoliaColors.muted)
                            TextButton(onClick = model::retry, content = ComposableSingletonsMediaCatalogScreen.retryLabel)
                        }
                    }
                }
                // The empty notice appears only in list views once nothing is loading and neither
                // kind of error is set.
                if (listView && state.items.isEmpty() && !state.visibleLoading && !state.pageLoading && state.visibleFailure == null && state.pageError == null) {
                    item("empty") {
                        Text("Здесь пока ничего нет", Modifier.padding(horizontal = side, vertical = 24.dp), color = DorvoliaColors.muted)
                    }
                }
            }
        }
        // The bottom bar overlays the list; the list's bottom content padding leaves room for it
        // and for a queued mini player.
        MainBottomBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedTab = MainTab.MEDIA,
            onHome = onHome,
            onMedia = onMedia,
            onFund = onFund,
            onMine = onMine,
            onProfile = onProfile,
            onBible = onBible,
        )
    }
    // The sheet shows the campaign chosen from a promotion card, and dismissing it clears the
    // choice.
    donation?.let { campaign ->
        DonationSheet(target = campaign.donation, campaign = campaign, onDismiss = { donation = null })
    }
}
