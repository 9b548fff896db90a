/*
 * Shows the detail page of one fund campaign. A view model keyed by the campaign id loads the page
 * and, through the callback it is given, tracks a content-open event. The screen collects the
 * model's state and retries through RetryOnConnection after a failed load. It lays out a centered
 * lazy list whose items depend on width: one wide hero at 600dp and above, or separate heading,
 * gallery and overview items below that. Local state for the donation amount, the monthly flag and
 * the zoomed image is reset per id and drives the donation sheet and image gallery drawn after the
 * list.
 */
package ru.dorvolia.android.ui.fund

import android.content.Intent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.ui.images.ZoomableImageGallery
import ru.dorvolia.android.ui.loading.RecipientDetailSkeleton
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun FundCampaignScreen(
    id: Long,
    onBack: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenMine: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenMedia: () -> Unit,
    onApplication: () -> Unit,
    hasQueuedPlayback: Boolean,
    onOpenFund: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext as DorvoliaApplication
    // The key "campaign:$id" gives each campaign its own model in the view model store, so opening
    // another campaign never reuses the previous model. The factory is remembered per application
    // and id.
    val viewModel: FundCampaignViewModel = viewModel(key = "campaign:$id", factory = remember(application, id) {
        viewModelFactory {
            initializer {
                // The model calls this lambda with its loaded page, and the tracked contentId
                // comes from that page's campaign rather than from the id argument.
                FundCampaignViewModel(id) { page ->
                    application.analytics.track(
                        AnalyticsEvent.CONTENT_OPEN,
                        AnalyticsProperties(
                            content = AnalyticsContent.CAMPAIGN,
                            contentId = page.campaign.id
                        )
                    )
                }
            }
        }
    })
    val state by viewModel.state.collectAsStateWithLifecycle()
    val detail = state.detail
    val loadError = state.failure
    val busy = state.loading
    // Gets the current failure and loading flag, keyed by id, and calls refresh as its retry
    // action.
    RetryOnConnection(loadError, busy, key = id, retry = viewModel::refresh)
    // Amount chosen for the donation sheet; the sheet is shown while it is set.
    var donationAmount by remember(id) { mutableStateOf<Int?>(null) }
    // Set together with donationAmount by every donate action, so the sheet opens in the mode that
    // action chose.
    var donationMonthly by remember(id) { mutableStateOf(false) }
    // Image string shown in the zoomable gallery; null keeps the gallery closed.
    var zoomedImage by remember(id) { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The list is drawn from the very top of the window, so the status bar height is added to its
    // top padding.
    val statusPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    BoxWithConstraints(Modifier.fillMaxSize().background(DorvoliaColors.surface)) {
        // Width threshold for the two layouts, e.g. 411dp gives the stacked layout and 800dp the
        // wide hero. fundStoryIndex and the skeleton also take it, since item positions differ
        // between layouts.
        val split = maxWidth >= 600.dp
        // Remembered so the hero and overview get a stable lambda. It does nothing while detail is
        // null or fundStoryIndex returns null. The trailing Unit makes the lambda return Unit
        // instead of the launched Job.
        val openStory = remember(detail, split, scope, listState) {
            {
                detail?.let { page ->
                    fundStoryIndex(page, split)?.let { index -> scope.launch { listState.animateScrollToItem(index) } }
                }
                Unit
            }
        }
        // Capped at 810dp and aligned top center, so wide windows get a centered column. The
        // bottom padding starts from 112dp for the bottom bar and goes through
        // miniPlayerContentPadding with the queued-playback flag.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 810.dp)
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .bottomBarGlassSource(),
            state = listState,
            contentPadding = PaddingValues(top = statusPadding + 8.dp, bottom = miniPlayerContentPadding(hasQueuedPlayback, 112.dp))
        ) {
            item(key = "controls") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
                    IconButton(
                        onClick = {
                            val campaign = detail?.campaign ?: return@IconButton
                            AppTelemetry.contentAction(AnalyticsContent.CAMPAIGN, AnalyticsAction.SHARE, campaign.id)
                            val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                                Intent.EXTRA_TEXT,
                                "${campaign.title}\n${campaign.webUrl ?: "https://charity.example/fond/blago/${campaign.id}"}"
                            )
                            try {
                                context.startActivity(Intent.createChooser(text, "Поделиться историей"))
                            } catch (e: Exception) {
                                application.errors.report("Не удалось открыть меню отправки.")
                            }
                        }
                    ) { Icon(Icons.Filled.Share, "Поделиться") }
                }
            }
            val page = detail
            // With no page yet, a failure message shows an error with a retry button. The let
            // returns Unit from item, so the elvis branch runs only when failure or its message is
            // null, and then the skeleton is shown.
            if (page == null) {
                state.failure?.message?.let { message ->
                    item(key = "state") {
                        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(message, color = DorvoliaColors.muted)
                            TextButton(onClick = viewModel::refresh) { Text("Повторить") }
                        }
                    }
                } ?: item(key = "loading") {
                    RecipientDetailSkeleton(split, Modifier.padding(horizontal = 22.dp, vertical = 12.dp))
                }
            } else {
                if (split) {
                    item(key = "overview") {
                        // Same callbacks as the narrow layout, but hero, gallery and overview
                        // share one item with the key "overview".
                        FundCampaignWideHero(
                            page,
                            { amount, monthly -> donationAmount = amount; donationMonthly = monthly },
                            { zoomedImage = it },
                            { SiteLinks.open(context, it) },
                            { FundCampaignSaveActions(page) },
                            openStory
                        )
                    }
                } else {
                    item(key = "title") {
                        Column(Modifier.padding(horizontal = 22.dp, vertical = 12.dp)) {
                            FundCampaignHeading(page)
                        }
                    }
                    item(key = "gallery") {
                        FundCampaignGallery(
                            page,
                            { zoomedImage = it },
                            { amount, monthly -> donationAmount = amount; donationMonthly = monthly },
                            Modifier.fillMaxWidth().padding(horizontal = 22.dp)
                        )
                    }
                    item(key = "overview") {
                        Box(Modifier.padding(horizontal = 22.dp, vertical = 20.dp)) {
                            FundCampaignOverview(
                                page,
                                { SiteLinks.open(context, it) },
                                { FundCampaignSaveActions(page) },
                                openStory
                            )
                        }
                    }
                }
                // Donate actions inside the sections open the sheet with a fixed one-time amount
                // of 1000.
                fundCampaignSections(page, { SiteLinks.open(context, it) }) { donationAmount = 1000; donationMonthly = false }
                // Only campaigns of kind "program" get a link to their recipients, built from the
                // screen's id.
                if (page.campaign.kind == "program") {
                    item(key = "programme-recipients") {
                        TextButton(
                            onClick = { SiteLinks.open(context, "https://charity.example/fond/programmes/$id/recipients") },
                            modifier = Modifier.fillMaxWidth().padding(16.dp)
                        ) { Text("Получатели программы") }
                    }
                }
            }
        }
        // derivedStateOf recomposes only when the threshold flips. The button appears once the
        // first visible item index is 3 or more.
        val showScrollTop by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
        if (showScrollTop) {
            SmallFloatingActionButton(
                onClick = { scope.launch { listState.scrollToItem(0) } },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = miniPlayerContentPadding(hasQueuedPlayback, 96.dp)),
                containerColor = DorvoliaColors.gold,
                contentColor = DorvoliaColors.onGold
            ) {
                Icon(Icons.Rounded.KeyboardArrowUp, "Наверх")
            }
        }
        // Drawn last in the box so it sits above the list and the scroll button, with FUND as the
        // selected tab.
        MainBottomBar(
            Modifier.align(Alignment.BottomCenter),
            MainTab.FUND,
            onOpenHome,
            onOpenMedia,
            onOpenFund,
            onOpenMine,
            onOpenProfile,
            onApplication
        )
    }
    // The sheet needs both an amount and a loaded page. takeIf turns an amount of 0 or less into
    // null, e.g. 0 gives null and 500 stays 500. Dismissing clears the amount and closes the
    // sheet.
    if (donationAmount != null && detail != null) {
        DonationSheet(
            detail.campaign.donation,
            donationAmount?.takeIf { it > 0 },
            donationMonthly,
            detail.campaign,
            detail.supportUsage,
            { donationAmount = null }
        )
    }
    zoomedImage?.let { image ->
        val images = detail?.gallery.orEmpty().ifEmpty { listOf(image) }
        ZoomableImageGallery(
            images,
            images.indexOf(image).coerceAtLeast(0),
            "Фото соискателя помощи",
            { zoomedImage = null }
        )
    }
}
