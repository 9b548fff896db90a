/*
 * Renders the fund tab as one centered LazyColumn: an introduction, sort chips, a grid of campaign
 * cards built row by row, status items for loading, error, empty and load-more, then the overview
 * sections, with the main bottom bar drawn over the list. Campaigns and the overview come from two
 * separate FundViewModel flows, and each flow gets its own reconnect retry. Remembered local flags
 * decide which donation sheet or notice dialog appears above the screen. List callbacks set these
 * flags, and each dismissal clears its own flag.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.ui.loading.FundGridSkeleton
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * The navigation lambdas are passed straight to the intro, the grid and the bottom bar;
 * hasQueuedPlayback only changes the list's bottom padding so the last items can scroll clear of
 * the mini player.
 */
@Composable
fun FundScreen(
    onOpenCampaign: (campaignId: Long) -> Unit,
    onOpenHome: () -> Unit,
    onOpenMine: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenMedia: () -> Unit,
    onApplication: () -> Unit,
    onOpenSite: () -> Unit,
    hasQueuedPlayback: Boolean,
    model: FundViewModel = viewModel(),
) {
    // Both flows are collected with lifecycle awareness, so a change in either one recomposes the
    // whole screen.
    val campaigns by model.state.collectAsStateWithLifecycle()
    val overview by model.overview.collectAsStateWithLifecycle()
    // The campaign list's failure and loading are paired with loadMore, not refresh, as its retry
    // action, while the overview below is paired with refreshOverview.
    RetryOnConnection(
        failure = campaigns.failure,
        loading = campaigns.loading,
        retry = model::loadMore,
    )
    RetryOnConnection(
        failure = overview.failure,
        loading = overview.loading,
        retry = model::refreshOverview,
    )
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // The effect is keyed on the model, so it runs again only when a different model instance is
    // supplied; the list jumps to the top only when entered() returns true.
    LaunchedEffect(model) {
        if (model.entered()) listState.scrollToItem(0)
    }
    // The two donation flags open the same general target and differ only in whether the sheet
    // starts as recurring.
    var generalDonation by remember { mutableStateOf(false) }
    var overviewDonation by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // This is set by a card's quick action and holds the campaign whose donation sheet is open;
    // null means no sheet.
    var campaignSheet by remember { mutableStateOf<FundCampaign?>(null) }
    // The status bar height is applied as top content padding instead of outer padding, so the
    // first item starts below the bar while scrolled content can still pass under it.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    Box(
        Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Three columns from 650dp wide; the grid never grows past 1050dp.
            val columns = if (maxWidth >= 650.dp) 3 else 2
            // This is the same 1050dp cap that widthIn applies to the list, so the cell width
            // matches the drawn grid.
            val width = minOf(maxWidth, 1050.dp)
            // Each cell's width is the grid width minus 10dp per gap, split across columns: at
            // 400dp that is (400 − 10) / 2 = 195dp, and at 1200dp the width is capped to 1050,
            // giving (1050 − 20) / 3 ≈ 343dp.
            val imageHeight = rememberFundCampaignPhotoHeight(
                width = (width - 10.dp * (columns - 1)) / columns,
            )
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .widthIn(max = 1050.dp)
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .bottomBarGlassSource(),
                contentPadding = PaddingValues(
                    top = topInset,
                    bottom = miniPlayerContentPadding(hasQueuedPlayback, 112.dp),
                ),
            ) {
                item("intro") {
                    Box(Modifier.padding(horizontal = 20.dp)) {
                        FundIntroduction(
                            onDonate = { generalDonation = true },
                            onAbout = onOpenSite,
                        )
                    }
                }
                item("filters") {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "Кому помочь",
                            fontFamily = dorvoliaSerif,
                            fontSize = 27.sp,
                            modifier = Modifier.padding(start = 20.dp, bottom = 4.dp),
                        )
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(horizontal = 20.dp),
                        ) {
                            // The chips are keyed by their wire value, so those values must be
                            // distinct, because a LazyRow rejects duplicate keys.
                            items(FundSort.entries, key = FundSort::wire) { sort ->
                                FundSortItem(sort, model, campaigns)
                            }
                        }
                        Spacer(Modifier.height(13.dp))
                    }
                }
                // Items are grouped into rows of `columns`, so 7 campaigns in 3 columns make rows
                // of 3, 3 and 1. Each row is keyed by its first campaign's id, so the keys change
                // when the column count regroups the rows. An empty list yields no rows, so
                // first() never meets an empty chunk.
                items(
                    campaigns.items.chunked(columns),
                    key = { "row:${it.first().id}" },
                ) { row ->
                    FundCampaignRow(
                        campaigns = row,
                        columns = columns,
                        imageHeight = imageHeight,
                        open = onOpenCampaign,
                        openQuick = { campaignSheet = it },
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                if (campaigns.loading) {
                    item("loading") {
                        // Two placeholder rows fill an empty grid on the first load, and one row
                        // marks an append below existing cards.
                        FundGridSkeleton(
                            columns = columns,
                            modifier = Modifier.padding(vertical = 5.dp),
                            rows = if (campaigns.items.isEmpty()) 2 else 1,
                        )
                    }
                }
                campaigns.error?.let { error ->
                    item("error") {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(error, color = DorvoliaColors.muted)
                            // Unlike the reconnect retry, this button calls refresh.
                            TextButton(onClick = model::refresh) { repeatTextButtonContent() }
                        }
                    }
                }
                // The empty item is excluded while loading or after an error, so it never appears
                // together with the skeleton or the error message.
                if (campaigns.items.isEmpty() && !campaigns.loading && campaigns.error == null) {
                    item("empty") { emptyHistoryItem() }
                }
                // Load-more appears only when another page exists and the list is idle without an
                // error, so it is hidden while the skeleton is showing.
                if (
                    campaigns.nextOffset != null &&
                    !campaigns.loading &&
                    campaigns.error == null
                ) {
                    item("more-campaigns") {
                        TextButton(
                            onClick = model::loadMore,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                        ) { moreSearchersButtonContent() }
                    }
                }
                // The overview is emitted as further items of the same LazyColumn, so it scrolls
                // below the campaigns and shares their padding.
                fundOverviewSections(
                    state = overview,
                    onRefresh = model::refreshOverview,
                    onSubscribe = { overviewDonation = true },
                    onLink = { link ->
                        if (!SiteLinks.open(context, link.url)) {
                            notice = "Не удалось открыть страницу. Попробуйте ещё раз."
                        }
                    },
                    onFeedback = { notice = it },
                )
            }
        }
        // The bar is declared after the list inside the Box, so it draws on top of the list at the
        // bottom; the collections action is a no-op here, and the bible action is routed to
        // onApplication.
        MainBottomBar(
            current = MainTab.FUND,
            onHome = onOpenHome,
            onMedia = onOpenMedia,
            onCollections = {},
            onMine = onOpenMine,
            onProfile = onOpenProfile,
            onBible = onApplication,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // The sheets and the dialog are composed outside the Box and are driven only by the remembered
    // flags, so several can be open at the same time if more than one flag is set.
    if (generalDonation) {
        DonationSheet(
            target = FundDonationTarget.general,
            onDismiss = { generalDonation = false },
        )
    }
    // This is a separate flag from `generalDonation` because this sheet, opened from the overview,
    // passes `initialRecurring = true`.
    if (overviewDonation) {
        DonationSheet(
            target = FundDonationTarget.general,
            initialRecurring = true,
            onDismiss = { overviewDonation = false },
        )
    }
    // The sheet uses the campaign's own donation target and also receives the campaign itself.
    campaignSheet?.let { campaign ->
        DonationSheet(
            target = campaign.donation,
            campaign = campaign,
            onDismiss = { campaignSheet = null },
        )
    }
    // Dismissing the dialog and pressing its confirm button both clear the notice, which removes
    // the dialog.
    notice?.let { message ->
        AlertDialog(
            onDismissRequest = { notice = null },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { notice = null }) { understoodButtonContent() }
            },
        )
    }
}
