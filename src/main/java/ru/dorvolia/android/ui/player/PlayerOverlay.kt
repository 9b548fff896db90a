package ru.dorvolia.android.ui.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState

@Composable
fun miniPlayerContentPadding(hasPlayer: Boolean, withoutPlayer: Dp): Dp {
    if (!hasPlayer) return withoutPlayer
    val density = LocalDensity.current
    // Height of the text-dependent part of the bar, scaled with the user's font size.
    val minimizedControlsHeight = (density.fontScale * 19f + 26f).dp
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Must track MiniPlayer's layout: 69.dp equals its bottom padding and the inset matches its
    // navigationBarsPadding. At font scale 1.0 this is 69 + 24 + 56 + 45 = 194dp plus the
    // navigation bar inset.
    return 69.dp + 24.dp + 56.dp + minimizedControlsHeight + bottom
}

@Composable
fun MiniPlayer(
    state: PlaybackUiState,
    controller: PlaybackController,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn while no item is current.
    val current = state.current ?: return
    Column(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, bottom = 69.dp)
            .widthIn(max = 700.dp)
            .fillMaxWidth()
            .pointerInput(current.id) {
                // A swipe up over the bar expands the player.
                var total = 0f
                // Upward drags report negative amounts, so the sum must pass -35 pixels (not dp)
                // to expand. Keying pointerInput on current.id restarts detection with a fresh
                // total when the track changes.
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (total < -35f) onExpand()
                        total = 0f
                    },
                    onVerticalDrag = { _, amount -> total += amount },
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MiniPlayerBody(
            state = state,
            onExpand = onExpand,
            onPrevious = controller::previousTrack,
            onNext = controller::next,
            onTogglePlay = controller::togglePlay,
            onClose = controller::close,
            onSpeed = controller::setSpeed,
            onSeek = controller::seekTo,
        )
    }
}
