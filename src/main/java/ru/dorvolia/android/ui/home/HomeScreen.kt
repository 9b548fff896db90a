/*
 * Builds the home tab as a single LazyColumn driven by HomeViewModel state. Background jobs start
 * once per view model, and the card handlers are remembered objects shared by the block sections
 * and the feed rows. The list runs in order: header, hero, loading and error rows, then each
 * server block, then the feed rows with a spinner or error row. Ready navigation blocks merge into
 * one rail, publication sections become a media grid or a horizontal rail, and other blocks go to
 * HomeBlockSection. A fund donation fills three MutableStates through donateTo, and a non-null
 * target shows the donation sheet over the screen.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.home.vlogPlaybackQueue
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.ui.fund.DonationSheet
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Navigation blocks drawn together as the discovery rail, at the place of the first ready one.
private val homeNavigationBlockIds = setOf("calendar_today", "mailings", "support_project")

/**
 * Home tab: header, hero slides, the home blocks with their publication rails, fund strip and
 * topics, then the endless mixed feed. Without a connection it shows the offline screen.
 */
@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit,
    onOpenWork: (Long) -> Unit,
    onOpenSearch: () -> Unit,
    hasQueuedPlayback: Boolean,
    onOpenMine: () -> Unit,
    onDownloads: () -> Unit,
    onDonate: () -> Unit,
    onBible: () -> Unit,
    onSettings: () -> Unit,
    onOpenFund: (Long) -> Unit,
    onNotifications: () -> Unit,
    onOpenSubscriptions: () -> Unit,
    onWorkAction: (Long, HomeContentAction) -> Unit,
    onReadWorkAction: (Long) -> Unit,
    onRadioWorkAction: (PlaybackQueue, Int) -> Unit,
    homeViewModel: HomeViewModel = viewModel(),
) {
    // The application context must be DorvoliaApplication; any other type makes this cast throw.
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The State object itself is kept so that LoadMoreOnScroll can read the latest state inside
    // its long-running collect.
    val stateHolder = homeViewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val detailedDescriptions by homeViewModel.detailedDescriptions.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Donation sheet states filled by donateTo.
    val recurringDonation = remember { mutableStateOf(false) }
    // Set by donateTo. A non-null target opens DonationSheet at the end of this function, and
    // closing the sheet clears the target and the campaign.
    val donationCampaign = remember { mutableStateOf<FundCampaign?>(null) }
    val donationTarget = remember { mutableStateOf<FundDonationTarget?>(null) }

    // Keyed on the view model, so the jobs start once per view model and stop when the screen
    // leaves composition.
    LaunchedEffect(homeViewModel) { startHomeJobs(app, homeViewModel) }

    // Card handlers: the same objects the feed rows use.
    val onNeedDescription = remember(homeViewModel) { RequestMediaDescription(homeViewModel) }
    // The snackbar and the donation states are remembered for the whole composition, so only a new
    // scope needs a new handler.
    val onFundDonate = remember(scope) {
        DonateItem(scope, snackbar, recurringDonation, donationCampaign, donationTarget)
    }
    // The caller's callbacks are keys, so the handler is rebuilt when new lambdas arrive instead
    // of calling stale ones.
    val onContentAction = remember(onReadWorkAction, context, scope, onOpenWork, onOpenFund, onWorkAction) {
        ActOnItem(onReadWorkAction, onWorkAction, context, scope, snackbar, onOpenWork, onOpenFund)
    }
    val onItem = remember(onOpenWork, onOpenFund, context, scope) {
        OpenItem(onOpenWork, onOpenFund, context, scope, snackbar)
    }
    // A null, blank or unopenable link ends in the snackbar message shown by open.
    val onLink: (String?) -> Unit = { url -> open(context, scope, snackbar, url) }

    // The offline screen appears only while no blocks have loaded; blocks already shown stay
    // visible when the connection drops. The early return also skips the scroll effect below.
    if (state.blocks.isEmpty() && state.connection != HomeConnection.ONLINE) {
        HomeConnectionScreen(
            connection = state.connection,
            onRetry = homeViewModel::refresh,
            onDownloads = onDownloads,
            onBible = onBible,
            onSettings = onSettings,
        )
        return
    }

    // Next feed page once the last rows come into view.
    LaunchedEffect(listState, homeViewModel) {
        // Emits the index of the last visible row, or 0 for an empty list; snapshotFlow emits only
        // when that index changes.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(LoadMoreOnScroll(listState, homeViewModel, stateHolder))
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(DorvoliaColors.background)) {
        // Widths above 1100dp get the same layout as 1100dp, and the column is then centred at
        // maxContentWidth.
        val layout = HomeLayout.forWidth(maxWidth.coerceAtMost(1_100.dp))
        val inset = layout.pageInset
        val fontScale = LocalDensity.current.fontScale
        // Saved across configuration changes but reset to initialMediaCount whenever the media
        // column count changes.
        var visibleMediaCount by rememberSaveable(layout.mediaGridColumns) { mutableIntStateOf(layout.initialMediaCount) }
        // Lambdas that run later, such as scrollToSection and the more link, read this rather than
        // the state captured when they were built.
        val currentState by rememberUpdatedState(state)
        // The first hero item, else the first latest item; it is also passed to HomeBlockSection
        // as promotedItemId.
        val featured = state.blocks.firstOrNull { it.id == "hero" }?.items?.firstOrNull()
            ?: state.blocks.firstOrNull { it.id == "latest" }?.items?.firstOrNull()
        // Only ready navigation blocks join the rail, and the first of them fixes where the rail
        // sits in the list.
        val navigationBlocks = state.blocks.filter { it.id in homeNavigationBlockIds && it.state == "ready" }
        val firstNavigationId = navigationBlocks.firstOrNull()?.id

        fun scrollToSection(sectionId: String) {
            // The media grid's visible count and column count change how many list rows come
            // before a section, so both feed the index; a null index means no scroll.
            val index = homeSectionIndex(currentState, sectionId, layout.mediaGridColumns, visibleMediaCount) ?: return
            scope.launch { listState.animateScrollToItem(index) }
        }

        // Hero actions: "@browser:", "@section:", "@read", "@play:audio|video", "@work" or a link.
        val onSlideAction: (String, HomeItem?) -> Unit = { action, item ->
            val workId = item?.workId
            when {
                // A browser link that fails to open calls onLink(null), which shows the error
                // snackbar.
                action.startsWith("@browser:") ->
                    if (!SiteLinks.openExternal(context, action.removePrefix("@browser:"))) onLink(null)
                // This action scrolls to the calendar_today block instead of opening anything.
                action == "@section:calendar" -> scrollToSection("calendar_today")
                // Reading and playing need a work id; without one, these actions fall through to
                // the "@" branch and open the item.
                action == "@read" && workId != null -> onReadWorkAction(workId)
                action == "@play:audio" && workId != null -> onWorkAction(workId, HomeContentAction.LISTEN)
                action == "@play:video" && workId != null -> onWorkAction(workId, HomeContentAction.WATCH)
                // Any other "@" action opens the slide's item; with no item nothing happens.
                action.startsWith("@") -> item?.let(onItem)
                else -> onLink(action)
            }
        }
        // Mailings and project support open in-app screens; any other navigation block opens its
        // link.
        val onNavigationBlock: (HomeBlock, String) -> Unit = { block, url ->
            when (block.id) {
                "mailings" -> onOpenSubscriptions()
                "support_project" -> onDonate()
                else -> onLink(url)
            }
        }

        // The bottom padding grows from 96dp to 160dp when playback is queued, and the snackbar
        // uses the same offset so both stay above the player bar.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().align(Alignment.TopCenter).widthIn(max = layout.maxContentWidth),
            contentPadding = PaddingValues(bottom = if (hasQueuedPlayback) 160.dp else 96.dp),
        ) {
            item(key = "header") {
                Box(Modifier.statusBarsPadding().padding(horizontal = inset, vertical = 12.dp)) {
                    HomeHeader(
                        onSearch = onOpenSearch,
                        onDownloads = onDownloads,
                        onProfile = onOpenProfile,
                        onNotifications = onNotifications,
                    )
                }
            }
            // fundCount stays null until the fund list has loaded, so a 0 is never shown before
            // loading finishes.
            item(key = "hero") {
                HomeHeroSlot(
                    slides = state.slides,
                    loading = state.slidesLoading,
                    error = state.slidesError,
                    featured = featured,
                    fundCount = state.fundItems.size.takeIf { state.fundLoaded },
                    layout = layout,
                    onRetry = RetrySlides(homeViewModel),
                    onAction = onSlideAction,
                )
            }
            // The spinner shows only on the first load; a refresh with blocks already present
            // shows none.
            if (state.blocksLoading && state.blocks.isEmpty()) {
                item(key = "blocks-loading") { HomeSpinner() }
            }
            // The error row appears even when older blocks are still listed below it.
            state.blocksError?.let { error ->
                item(key = "blocks-error") {
                    HomeProblem(
                        "Главная временно недоступна",
                        error,
                        Modifier.padding(horizontal = inset, vertical = 8.dp),
                        RetryBlocks(homeViewModel),
                    )
                }
            }
            // Hero and latest are drawn by the hero slot above, and empty blocks add no rows.
            state.blocks.forEach { block ->
                if (block.id == "hero" || block.id == "latest" || block.state == "empty") return@forEach
                if (block.id in homeNavigationBlockIds) {
                    // Every later navigation block is skipped, because the one rail already holds
                    // all the ready ones.
                    if (block.id != firstNavigationId) return@forEach
                    item(key = "block:${block.id}") {
                        Box(Modifier.padding(vertical = 12.dp)) {
                            HomeDiscoveryRail(navigationBlocks, inset, onNavigationBlock)
                        }
                    }
                    return@forEach
                }
                val section = HomePublicationSection.fromBlockId(block.id)
                val page = section?.let { state.publications[it] }
                // A publication section needs a ready block and a loaded page; any other block,
                // including an unready section, goes to HomeBlockSection below.
                if (block.state == "ready" && page != null) {
                    item(key = "block:${block.id}") {
                        SectionHeading(block.title, Modifier.padding(start = inset, end = inset, top = 20.dp, bottom = 12.dp))
                    }
                    if (section == HomePublicationSection.Media) {
                        // E.g. 10 loaded items, 6 visible and 3 columns give 2 rows; each row is
                        // keyed by its first item id.
                        val shown = page.items.take(visibleMediaCount)
                        shown.chunked(layout.mediaGridColumns).forEach { row ->
                            item(key = "media-row:${row.first().id}") {
                                Box(Modifier.padding(horizontal = inset, vertical = 5.dp)) {
                                    HomeGridRow(
                                        items = row,
                                        layout = layout,
                                        detailedDescriptions = detailedDescriptions,
                                        onNeedDescription = onNeedDescription,
                                        financials = state.financials,
                                        onFundDonate = onFundDonate,
                                        onContentAction = onContentAction,
                                        onItem = onItem,
                                    )
                                }
                            }
                        }
                        // The link stays while the server has more, items are hidden locally, a
                        // page is loading or the last load failed.
                        if (page.hasMore || page.items.size > shown.size || page.loading || page.error != null) {
                            item(key = "media-more") {
                                HomePublicationMoreLink(page, inset) {
                                    // After an error the link retries; otherwise it shows two more
                                    // rows and pages in what is not loaded yet.
                                    if (page.error != null) {
                                        homeViewModel.loadMorePublications(HomePublicationSection.Media)
                                    } else {
                                        // Shows one more initialMediaCount batch, then passes the
                                        // page from currentState, since the captured page may be
                                        // stale, so missing items are fetched.
                                        visibleMediaCount += layout.initialMediaCount
                                        loadMoreMediaIfNeeded(
                                            currentState.publications[HomePublicationSection.Media],
                                            visibleMediaCount,
                                            homeViewModel,
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-media sections scroll sideways and fetch their next page when the
                        // rail nears its end.
                        item(key = "rail:${block.id}") {
                            HomeRail(
                                items = page.items,
                                inset = inset,
                                railKey = block.id,
                                key = HomeItem::id,
                                onNearEnd = { homeViewModel.loadMorePublications(section) },
                            ) { article ->
                                val width = layout.mediaCardWidth * 1.6f
                                // E.g. a 150dp mediaCardWidth gives a 240dp wide card that is
                                // 172.8dp tall.
                                HomeArticleCard(
                                    item = article,
                                    modifier = Modifier.size(width, width * 0.72f),
                                    onOpen = { onItem(article) },
                                )
                            }
                        }
                    }
                } else {
                    item(key = "block:${block.id}") {
                        Box(Modifier.padding(vertical = 12.dp)) {
                            HomeBlockSection(
                                block = block,
                                inset = inset,
                                layout = layout,
                                financials = state.financials,
                                fundItems = state.fundItems,
                                fundLoaded = state.fundLoaded,
                                fundSort = state.fundSort,
                                fundRevision = state.fundRevision,
                                financeLoading = state.fundLoading,
                                financeFailed = state.fundError != null,
                                promotedItemId = featured?.id,
                                onItem = onItem,
                                onAction = { action -> onLink(action.url ?: action.path ?: block.webUrl) },
                                onLink = onLink,
                                onRetry = RetryBlocks(homeViewModel),
                                onRetryFinancials = homeViewModel::retryFinancials,
                                onFundSort = homeViewModel::selectFundSort,
                                onFundDonate = onFundDonate,
                                onVlogPlay = { episode ->
                                    vlogPlaybackQueue(block.vlogEpisodes, episode)?.let { queue ->
                                        onRadioWorkAction(queue, queue.index)
                                    }
                                },
                            )
                        }
                    }
                }
                // Topics always follow the bible block directly, whatever way that block was
                // drawn.
                if (block.id == "bible") {
                    item(key = "topics") {
                        HomeTopicsSection(
                            topics = state.topics,
                            inset = inset,
                            loading = state.topicsLoading,
                            error = state.readFailures[HomeReadArea.TOPICS]?.message,
                            onRetry = homeViewModel::retryTopics,
                            onTopic = { topic -> onLink(topic.href) },
                        )
                    }
                }
            }
            // The mixed feed: rows never mix article cards and regular cards.
            val rows = homeFeedRows(state.feed, layout.gridColumns, state.hasMore)
            // Feed article cards are 0.72 of the regular grid card height at the current font
            // scale.
            val articleHeight = layout.gridCardHeight(fontScale) * 0.72f
            // Rows are keyed by their first item id, so those ids must be unique across rows;
            // LazyColumn rejects duplicate keys.
            items(rows, key = { row -> "feed:${row.items.first().id}" }) { row ->
                // Article rows pad themselves; regular card rows get the page inset here.
                val rowInset = if (row.articleIndex == null) inset else 0.dp
                Box(Modifier.fillMaxWidth().padding(horizontal = rowInset, vertical = 5.dp)) {
                    HomeGridRow(
                        items = row.items,
                        layout = layout,
                        mixed = true,
                        detailedDescriptions = detailedDescriptions,
                        onNeedDescription = onNeedDescription,
                        financials = state.financials,
                        onFundDonate = onFundDonate,
                        articleHeight = articleHeight,
                        articleColumns = row.gridColumns,
                        gridColumns = row.gridColumns,
                        onContentAction = onContentAction,
                        onItem = onItem,
                    )
                }
            }
            when {
                // Loading is checked first, so the error row is hidden while a retry is running.
                state.feedLoading -> item(key = "feed-loading") { HomeSpinner() }
                state.feedError != null -> item(key = "feed-error") {
                    HomeProblem(
                        "Лента не загрузилась",
                        state.feedError,
                        Modifier.padding(horizontal = inset, vertical = 8.dp),
                        RetryFeed(homeViewModel),
                    )
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = if (hasQueuedPlayback) 160.dp else 96.dp))
    }

    // Closing the sheet clears the target and campaign but leaves recurringDonation, which
    // donateTo resets before the next sheet opens.
    donationTarget.value?.let { target ->
        DonationSheet(
            target = target,
            initialRecurring = recurringDonation.value,
            campaign = donationCampaign.value,
        ) {
            donationTarget.value = null
            donationCampaign.value = null
        }
    }
}

@Composable
private fun HomeSpinner() {
    // Used as the row for both the first blocks load and the feed page load.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = DorvoliaColors.goldInk, strokeWidth = 2.dp)
    }
}
