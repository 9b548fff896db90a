package ru.dorvolia.android.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
private fun CompactAudioPlayer(state: PlaybackUiState, controller: PlaybackController, onCollapse: () -> Unit) {
    val current = state.current ?: return
    val drag = rememberPlayerDragState(onCollapse)
    val listState = rememberLazyListState()
    // Stays 1 until the first onSizeChanged, so a settle before measurement gets a height of 1 px.
    val sheetHeight = remember { mutableFloatStateOf(1f) }
    // A downward drag while the list is scrolled to the top pulls the whole player down;
    // on release it settles either back open or collapsed.
    val nestedConnection = remember(listState, drag) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                super.onPostScroll(consumed, available, source)

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val atTop = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
                // Only direct touch input moves the sheet, not fling-driven scroll. Once the sheet
                // is pulled down, deltas in both directions go to it, so an upward drag closes the
                // gap before the list scrolls.
                if (source == NestedScrollSource.UserInput &&
                    ((available.y > 0f && atTop) || drag.offsetPx > 0f)
                ) {
                    // Reports only what the drag consumed, so the list scrolls by the remainder.
                    return Offset(0f, drag.consume(available.y))
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (drag.offsetPx <= 0f) return Velocity.Zero
                drag.settle(sheetHeight.floatValue.toInt())
                // Consuming the whole velocity stops the list from flinging while the sheet
                // settles.
                return available
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Settles any offset still left after the fling.
                if (drag.offsetPx > 0f) drag.settle(sheetHeight.floatValue.toInt())
                return Velocity.Zero
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = drag.offsetPx }
            .onSizeChanged { sheetHeight.floatValue = it.height.toFloat() }
            .nestedScroll(nestedConnection)
            .background(DorvoliaColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 780.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                AudioCompactHandle(onCollapse)
            }
            item {
                AudioPlayerSummary(current, compact = true)
            }
            item {
                AnimatedContent(
                    targetState = state.isLoading || state.isBuffering,
                    transitionSpec = {
                        val duration = tween<Float>(PlayerMotionMillis.Control)
                        fadeIn(duration) togetherWith fadeOut(duration)
                    },
                    label = "compact-audio-status"
                ) { isBusy ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (isBusy) AudioBusyState()
                        if (state.error != null) AudioErrorState(state.error)
                    }
                }
            }
            item {
                AudioSeekControl(current, state, controller)
            }
            item {
                AudioTransport(current, state, controller)
            }
            item {
                AudioMoreActions(current, state, controller)
            }
            item {
                AudioEpisodeList(
                    title = state.title,
                    tracks = state.queue,
                    selectedId = current.id,
                    onSelect = { controller.playQueueItem(it, userInitiated = true) }
                )
            }
        }
    }
}
