package ru.dorvolia.android.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil3.compose.AsyncImage
import ru.dorvolia.android.R
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.components.foreignAgentMarked
import ru.dorvolia.android.ui.components.subtleFloatingShadow
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
internal fun BoxWithConstraintsScope.miniPlayerBodyContent(
    state: PlaybackUiState,
    progress: Float,
    durationMs: Long,
    seekFraction: MutableFloatState,
    onSeek: (Long) -> Unit,
    track: PlaybackTrack,
    onOpenCurrent: () -> Unit,
    onSetSpeed: (Float) -> Unit,
    onPrevious: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    // Below this width the cover is hidden. The threshold grows with font scale: 310dp at scale
    // 1.0, 330dp at scale 1.5.
    val slim = maxWidth < 270.dp + 40.dp * LocalDensity.current.fontScale
    // A disconnected player is treated like no player, so the buttons fall back to the queue data
    // in state.
    val player = state.player?.takeIf { it.isConnected }
    // Without a connected player, previous is allowed when not at the first track. It is also
    // allowed when shuffle or repeat-all can wrap around a queue of more than one track. For
    // example, index 0 of 3 with repeat-all is still enabled.
    val canPrevious = player?.hasPreviousMediaItem() ?: (state.index > 0 || state.tracks.size > 1 && (state.shuffle || state.repeatMode == Player.REPEAT_MODE_ALL))
    // Same fallback rule as for previous. An empty queue has lastIndex -1, so index < lastIndex is
    // false.
    val canNext = player?.hasNextMediaItem() ?: (state.index < state.tracks.lastIndex || state.tracks.size > 1 && (state.shuffle || state.repeatMode == Player.REPEAT_MODE_ALL))

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .subtleFloatingShadow(RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(DorvoliaColors.surface)
            .testTag("mini-player-surface"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = track.title.foreignAgentMarked(track.foreignAgentNotice),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenCurrent)
                .padding(start = 14.dp, top = 24.dp, end = 14.dp, bottom = 2.dp)
                .testTag("mini-player-title"),
            color = DorvoliaColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 6.dp)
                .testTag("mini-player-controls"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!slim) {
                AsyncImage(
                    model = track.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(onClick = onOpenCurrent)
                        .background(DorvoliaColors.videoSurface),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                )
            }
            Spacer(Modifier.width(2.dp))
            PlaybackSpeedMenu(
                speed = state.speed,
                onSetSpeed = onSetSpeed,
                revealLabel = true,
            )
            Spacer(Modifier.weight(1f))
            // A negative seek fraction means no drag is in progress.
            val timingDisplayMs = if (seekFraction.floatValue >= 0f) (durationMs * seekFraction.floatValue).toLong() else state.positionMs
            // Position is clamped into [0, durationMs] first, so remaining never goes negative or
            // above the duration. For example, duration 60000 and position 15000 give 45000.
            val remainingMs = (durationMs - timingDisplayMs.coerceIn(0L, durationMs)).coerceAtLeast(0L)
            // Keyed on the two displayed values so the spoken text is rebuilt only when they
            // change.
            val accessibilityTiming = remember(durationMs, remainingMs) {
                if (durationMs > 0L) "Длительность ${formatTime(durationMs)}. Осталось ${formatTime(remainingMs)}" else "Длительность пока неизвестна"
            }
            // Both timing lines are replaced by one combined description, so screen readers
            // announce them as a single phrase.
            Column(
                Modifier
                    .padding(end = 2.dp)
                    .testTag("mini-player-timing")
                    .clearAndSetSemantics { contentDescription = accessibilityTiming },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = if (durationMs > 0L) formatTime(durationMs) else "—:—",
                    color = DorvoliaColors.ink,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
                Text(
                    text = if (durationMs > 0L) "−${formatTime(remainingMs)}" else "−—:—",
                    color = DorvoliaColors.muted,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
            }
            IconButton(onClick = onPrevious, enabled = canPrevious) {
                Icon(painterResource(R.drawable.ic_previous_track), null)
            }
            IconButton(onClick = onTogglePlayPause) {
                // While buffering, the spinner replaces the icon, but the button stays clickable.
                if (state.buffering) {
                    CircularProgressIndicator(Modifier.size(21.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        if (state.playing) "Пауза" else "Играть",
                        tint = DorvoliaColors.ink,
                    )
                }
            }
            IconButton(onClick = onNext, enabled = canNext) {
                Icon(painterResource(R.drawable.ic_next_track), null)
            }
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.ic_dropdown_arrow), null)
            }
        }
    }
    // Placed in the enclosing box after the column, so it draws over the card and is aligned to
    // its top edge.
    PlayerSeekSlider(
        fraction = if (seekFraction.floatValue >= 0f) seekFraction.floatValue else progress,
        onSeek = { seekFraction.floatValue = it },
        onSeekFinished = { if (durationMs > 0L) onSeek((durationMs * seekFraction.floatValue).toLong()); seekFraction.floatValue = -1f },
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(horizontal = 8.dp)
            .testTag("mini-player-seek"),
        enabled = durationMs > 0L,
    )
}
