/*
 * Builds the notifications screen from NotificationsViewModel's state and messages flows, and
 * sends user actions back to it as refresh, retry and loadMore calls. The grid shows, in order, a
 * notification permission card, an optional error card, an empty-state block, message cards capped
 * at state.visibleLimit, and a trailing pagination slot. Scroll position drives paging: a
 * snapshotFlow watches the grid layout and asks for more when the last visible item comes near the
 * end. Width picks one or two columns, and padding follows the column count.
 */
package ru.dorvolia.android.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun NotificationsScreen(
    onBackAction: () -> Unit,
    hasQueuedPlayback: Boolean = false,
) {
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not DorvoliaApplication.
    val appContainer = context.applicationContext as DorvoliaApplication
    // The preferences card reads enabled and systemAllowed from this object and wires its
    // changeEnabled and openSettings callbacks to the toggle row and the settings button.
    val notificationPermission =
        rememberNotificationPermission(appContainer.notifications)
    // The factory is remembered per notifications instance so recomposition does not rebuild it.
    // viewModel() runs the initializer only when no NotificationsViewModel exists yet for the
    // current owner.
    val viewModel =
        viewModel<NotificationsViewModel>(
            factory =
                remember(appContainer.notifications) {
                    viewModelFactory {
                        initializer {
                            NotificationsViewModel(appContainer.notifications)
                        }
                    }
                },
        )
    // Both flows are collected separately and only while the lifecycle is at least STARTED, so
    // either one changing recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    // Gets the current failure and busy flag with retry as its action. When retry actually runs is
    // decided inside RetryOnConnection.
    RetryOnConnection(state.failure, state.busy) { viewModel.retry() }
    val gridState = rememberLazyGridState()
    // Restarting on these keys makes snapshotFlow emit the current position again even if the user
    // has not scrolled. For example, after a page arrives but the list still fits on screen, the
    // check reruns and can request another page.
    LaunchedEffect(viewModel, gridState, state.next, state.busy, state.failure, state.visibleLimit, messages.size) {
        // Emits the pair of item count and last visible index, and only when that pair changes, so
        // steady scrolling inside the same range does not call loadMore repeatedly.
        snapshotFlow {
            val layout = gridState.layoutInfo
            val total = layout.totalItemsCount
            val last =
                layout.visibleItemsInfo
                    .lastOrNull()
                    ?.index ?: -1
            total to last
        }
            .collect { (total, lastIndex) ->
                if (total > 0 && lastIndex >= total - 4) {
                    viewModel.loadMore()
                }
            }
    }
    // Remembered once per composition, so every card shares one formatter that gives day, Russian
    // month name and 24-hour time.
    val formatter =
        remember {
            DateTimeFormatter.ofPattern(
                "d MMMM, HH:mm",
                Locale.forLanguageTag("ru"),
            )
        }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Уведомления") },
                navigationIcon = {
                    IconButton(onClick = onBackAction) {
                        Icon(Icons.Outlined.ChevronLeft, "Назад")
                    }
                },
                actions = {
                    IconButton(
                        onClick = viewModel::refresh,
                        enabled = !state.busy,
                    ) {
                        Icon(Icons.Outlined.Refresh, "Обновить")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = DorvoliaColors.background),
            )
        },
        containerColor = DorvoliaColors.background,
    ) { paddingValues ->
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // A maxWidth of 600.dp gives 2 columns with 28.dp side padding. At 599.dp the grid has
            // 1 column with 20.dp padding.
            val columns = if (maxWidth >= 600.dp) 2 else 1
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier =
                    Modifier
                        .widthIn(max = 1100.dp)
                        .fillMaxSize()
                        .align(Alignment.TopCenter),
                state = gridState,
                contentPadding =
                    PaddingValues(
                        start = if (columns == 2) 28.dp else 20.dp,
                        top = 20.dp,
                        end = if (columns == 2) 28.dp else 20.dp,
                        bottom = miniPlayerContentPadding(hasQueuedPlayback, 110.dp),
                    ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // maxLineSpan makes this card fill the whole row in two-column mode. The fixed key
                // keeps its item identity stable as other items appear or disappear.
                item(key = "preferences", span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(24.dp))
                            .background(DorvoliaColors.surface)
                            .padding(20.dp),
                    ) {
                        // The whole row is the toggle target and carries the checkbox role, so
                        // tapping anywhere on it calls changeEnabled with the flipped value.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = notificationPermission.enabled,
                                    role = Role.Checkbox,
                                    onValueChange =
                                        notificationPermission
                                            .changeEnabled,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Notifications,
                                null,
                                tint = DorvoliaColors.goldInk,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "Важные уведомления",
                                Modifier.weight(1f),
                                color = DorvoliaColors.ink,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // onCheckedChange is null so the checkbox only shows the state. Clicks
                            // and accessibility go through the row's toggleable instead of two
                            // separate targets.
                            Checkbox(
                                checked = notificationPermission.enabled,
                                onCheckedChange = null,
                            )
                        }
                        // The hint and settings button depend only on systemAllowed, so they show
                        // even when the toggle reads enabled.
                        if (!notificationPermission.systemAllowed) {
                            Text(
                                "Разрешите уведомления в настройках телефона.",
                                Modifier.padding(top = 12.dp),
                                color = DorvoliaColors.muted,
                            )
                            TextButton(
                                onClick = notificationPermission.openSettings,
                            ) { Text("Открыть настройки") }
                        }
                    }
                }
                // Copied to a local value because state.failure is a property of another object,
                // and Kotlin can smart-cast it to non-null only through the local.
                val failure = state.failure
                if (failure != null) {
                    item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(DorvoliaColors.softSurface, RoundedCornerShape(18.dp))
                                .padding(18.dp),
                        ) {
                            Text(
                                failure.message,
                                color = DorvoliaColors.muted,
                            )
                            // Disabled while busy, matching the refresh button, so a retry does
                            // not overlap a load in flight.
                            TextButton(
                                onClick = viewModel::retry,
                                enabled = !state.busy,
                            ) { Text("Повторить") }
                        }
                    }
                }
                // Shown only when idle with no failure and no messages. During the first load only
                // the pagination spinner appears, not the empty text.
                if (!state.busy && state.failure == null && messages.isEmpty()) {
                    item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                Icons.Outlined.NotificationsNone,
                                null,
                                Modifier.size(34.dp),
                                tint = DorvoliaColors.goldInk,
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "Новых уведомлений пока нет",
                                color = DorvoliaColors.muted,
                            )
                        }
                    }
                }
                // Only the first visibleLimit messages are laid out. take returns the whole list
                // when the limit exceeds its size and throws IllegalArgumentException on a
                // negative limit.
                val visible = messages.take(state.visibleLimit)
                // Keys must be unique. A repeated message id makes the lazy grid throw.
                // Each card opens its link and records the opening; ids serve as keys.
                val card = NotificationGridItem(visible, viewModel, context, formatter)
                items(visible.size, key = { visible[it].id }) { index -> card(this, index) }
                // Always emitted, even when empty, so it counts toward totalItemsCount in the
                // scroll check and gives the spinner a stable place at the end.
                item(key = "pagination", span = { GridItemSpan(maxLineSpan) }) {
                    // Shows on any busy state, whether initial load, refresh, retry or next page,
                    // because busy does not say which one is running.
                    if (state.busy) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = DorvoliaColors.gold)
                        }
                    }
                }
            }
        }
    }
}
