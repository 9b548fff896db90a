/*
 * Shows one paged directory section of fund campaigns or payments, optionally scoped to a
 * programme. FundDirectoryScreen gets a view model keyed by section and programme, collects its
 * state and passes that state and the model's loadMore and filter callbacks to
 * FundDirectoryContent. The content lays campaigns out in a grid of two or three columns, lists
 * payments below them, and adds loading, error and empty items. It asks for the next page as the
 * list nears its end, and it keeps the tapped campaign in local state to show a donation sheet.
 */
package ru.dorvolia.android.ui.fund

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDirectoryFilter
import ru.dorvolia.android.data.fund.FundDirectorySection
import ru.dorvolia.android.ui.loading.FundGridSkeleton
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun FundDirectoryScreen(
    section: FundDirectorySection,
    fundId: Long?,
    onBack: () -> Unit,
    onOpenCampaign: (Long) -> Unit,
    hasQueuedPlayback: Boolean
) {
    val programmeId = fundId
    // The key joins the section's wire value and the programme id, so each pair gets its own view
    // model in the store; a null id becomes the text "null".
    val key = "fund-directory:${section.wire}:$programmeId"
    // The factory is rebuilt only when section or programme changes, and its initializer runs only
    // when the store has no model for the key.
    val factory = remember(section, programmeId) {
        viewModelFactory {
            initializer { FundDirectoryViewModel(section, programmeId) }
        }
    }
    val model = viewModel<FundDirectoryViewModel>(
        key = key,
        factory = factory
    )
    val state by model.state.collectAsStateWithLifecycle()
    // Receives the current failure and loading flags with the filter as key, and uses loadMore as
    // its retry action.
    RetryOnConnection(state.failure, state.loading, key = state.filter) { model.loadMore() }
    // Routes system back to the same onBack as the header button.
    BackHandler(onBack = onBack)
    FundDirectoryContent(
        section = section,
        programmeId = programmeId,
        state = state,
        onBack = onBack,
        onCampaign = onOpenCampaign,
        onLoadMore = model::loadMore,
        onFilter = model::filter,
        hasPlayer = hasQueuedPlayback
    )
}

@Composable
fun FundDirectoryContent(
    section: FundDirectorySection,
    programmeId: Long?,
    state: FundDirectoryState,
    onBack: () -> Unit,
    onCampaign: (Long) -> Unit,
    onLoadMore: () -> Unit,
    onFilter: (FundDirectoryFilter) -> Unit,
    hasPlayer: Boolean = false
) {
    val context = LocalContext.current
    val list = rememberLazyListState()
    // True once the last visible item is within three items of the end of the list.
    fun nearEnd() = list.layoutInfo.totalItemsCount > 0 &&
        (list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= list.layoutInfo.totalItemsCount - 3
    // Keeps the latest onLoadMore, so the collector started in the effect below calls the current
    // callback without restarting.
    val currentLoadMore = rememberUpdatedState(onLoadMore)
    var selected by remember { mutableStateOf<FundCampaign?>(null) }
    // The effect restarts on any change to list sizes, loading, nextOffset or failure. It watches
    // scrolling only while idle, with a next page and no failure. With 20 items, nearEnd turns
    // true once index 17 is visible. distinctUntilChanged fires once per change to true. A started
    // load flips loading, which cancels the collector, and a finished load restarts it, so its
    // first emission loads again if the list is still near the end.
    LaunchedEffect(list, state.campaigns.size, state.payments.size, state.loading, state.nextOffset, state.failure) {
        if (!state.loading && state.nextOffset != null && state.failure == null) {
            snapshotFlow { nearEnd() }.distinctUntilChanged().collect { if (it) currentLoadMore.value() }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(DorvoliaColors.background).statusBarsPadding()) {
        // For example, 400dp gives 2 columns of (400 − 10) / 2 = 195dp. 1200dp is capped at 1050dp
        // with 3 columns: (1050 − 20) / 3 ≈ 343dp.
        val columns = if (maxWidth >= 650.dp) 3 else 2
        val width = (minOf(maxWidth, 1050.dp) - (10.dp * (columns - 1))) / columns
        val cardHeight = rememberFundCampaignPhotoHeight(width)
        // The list is capped at 1050dp and centred, and its bottom padding depends on whether a
        // player is shown.
        LazyColumn(
            modifier = Modifier.widthIn(max = 1050.dp).fillMaxWidth().align(Alignment.TopCenter).testTag("fund-directory-list"),
            state = list,
            contentPadding = PaddingValues(bottom = miniPlayerContentPadding(hasPlayer, 100.dp)),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            item("header") {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { ComposableSingletonsFundDirectoryScreen.backIcon() }
                    // A programme-scoped list uses a fixed title instead of the section title.
                    Text(
                        if (programmeId != null) "Подопечные программы" else section.title,
                        color = DorvoliaColors.ink,
                        fontFamily = dorvoliaSerif,
                        fontSize = 26.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Journal filters appear only in the DONATIONS section.
            if (section == FundDirectorySection.DONATIONS) {
                item("filters") { FundJournalFilters(state.filter, onFilter) }
            }
            if (section == FundDirectorySection.ARCHIVE) {
                item("year") {
                    // Copies the current filter so that only the year changes.
                    FundArchiveYearFilter(state.years, state.filter.year) { onFilter(state.filter.copy(year = it)) }
                }
            }
            // The last row may be short: 5 campaigns in 3 columns give rows of 3 and 2. A row's
            // key is its first campaign's id, so keys change when the column count changes.
            val rows = state.campaigns.chunked(columns)
            // The card's second callback stores the campaign, which opens the donation sheet
            // below.
            items(rows, key = { "row:${it.first().id}" }) { row -> FundCampaignRow(row, columns, cardHeight, onCampaign) { selected = it } }
            items(state.payments, key = { "payment:${it.id}" }) { payment ->
                Box(Modifier.padding(horizontal = 16.dp)) { FundPaymentRow(payment, remember(context) { fundPaymentAction(context) }, true) }
            }
            // DONATIONS shows a progress bar. Other sections show a skeleton of 2 rows before any
            // campaign has loaded and 1 row after that.
            if (state.loading) {
                item("loading") {
                    if (section == FundDirectorySection.DONATIONS) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(20.dp))
                    } else {
                        FundGridSkeleton(columns = columns, count = if (state.campaigns.isEmpty()) 2 else 1)
                    }
                }
            }
            state.failure?.let { failure ->
                item("error") {
                    Column(Modifier.padding(20.dp)) {
                        Text(failure.message, color = DorvoliaColors.muted)
                        // Retry calls the same loadMore that paging uses.
                        TextButton(onClick = onLoadMore) { ComposableSingletonsFundDirectoryScreen.retryLabel(this) }
                    }
                }
            }
            // The empty text appears only when the list is idle, has no failure and has neither
            // campaigns nor payments.
            if (!state.loading && state.failure == null && state.campaigns.isEmpty() && state.payments.isEmpty()) {
                item("empty") { ComposableSingletonsFundDirectoryScreen.emptyEntriesText(this) }
            }
        }
    }
    // The sheet is drawn outside the list, and dismissing it clears the selection.
    selected?.let { campaign ->
        DonationSheet(campaign.donation, campaign = campaign) { selected = null }
    }
}
