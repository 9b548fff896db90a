package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Transport controls of the player overlay: the seek slider,
// the elapsed and total time labels, and the playback, skip, shuffle, speed and repeat buttons.
@Composable
private fun PlayerTransport(
    state: PlaybackUiState,
    controller: PlaybackController,
) {
    val currentId = state.current?.id
    // A negative duration is treated as unknown. Zero disables seeking and shows 0 as the total.
    val durationMs = state.durationMs.coerceAtLeast(0L)
    // Fraction of the track played, clamped to 0..1 so a position past the reported duration shows
    // a full bar. For example, 30_000 of 120_000 ms gives 0.25. A zero duration gives 0 and avoids
    // dividing by zero.
    val progress = if (durationMs > 0L) (state.positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
    // Slider position while the user drags; -1 means no drag in progress. Reset when the track changes.
    var dragProgress by remember(currentId) { mutableFloatStateOf(-1f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While a drag is in progress, the thumb follows the finger rather than playback updates,
        // so incoming positions do not pull it back.
        PlayerSeekSlider(
            value = if (dragProgress >= 0f) dragProgress else progress,
            enabled = durationMs > 0L,
            onValueChange = { dragProgress = it },
            onValueChangeFinished = {
                if (durationMs > 0L) {
                    // The seek target is the dragged fraction of the duration. For example, 0.25
                    // of 120_000 ms gives seekTo(30_000).
                    controller.seekTo((durationMs * dragProgress).toLong())
                }
                dragProgress = -1f
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // During a drag the elapsed label previews the target time instead of the live
            // position.
            val shownPosition = if (dragProgress >= 0f) (durationMs * dragProgress).toLong() else state.positionMs
            Text(
                formatTime(shownPosition),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
            Text(
                formatTime(durationMs),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = controller::previous,
            ) {
                Icon(
                    imageVector = Icons.Filled.SkipPrevious,
                    contentDescription = "Предыдущий",
                    modifier = Modifier.size(27.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            IconButton(
                onClick = { controller.skipBy(-10_000L) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Replay10,
                    contentDescription = "Назад на 10 секунд",
                    modifier = Modifier.size(29.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            Surface(
                onClick = controller::togglePlay,
                shape = RoundedCornerShape(26.dp),
                color = DorvoliaColors.gold,
            ) {
                Box(
                    modifier = Modifier.size(66.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // While buffering, the spinner replaces the play or pause icon, but the button
                    // still toggles playback.
                    if (state.buffering) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(27.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (state.playing) "Пауза" else "Играть",
                            modifier = Modifier.size(33.dp),
                        )
                    }
                }
            }
            IconButton(
                onClick = { controller.skipBy(10_000L) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Forward10,
                    contentDescription = "Вперед на 10 секунд",
                    modifier = Modifier.size(29.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            IconButton(
                onClick = controller::next,
            ) {
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = "Следующий",
                    modifier = Modifier.size(27.dp),
                    tint = DorvoliaColors.muted,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlaybackShuffleButton(
                enabled = state.shuffle,
                onClick = controller::toggleShuffle,
            )
            PlaybackSpeedMenu(
                speed = state.speed,
                onSpeedChange = controller::setSpeed,
            )
            IconButton(
                onClick = controller::toggleRepeat,
            ) {
                Icon(
                    imageVector = if (state.repeatMode == 1) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    contentDescription = when (state.repeatMode) {
                        1 -> "Повтор текущего файла"
                        2 -> "Повтор всего плейлиста"
                        else -> "Повтор выключен"
                    },
                    tint = if (state.repeatMode == 0) DorvoliaColors.muted else DorvoliaColors.ink,
                )
            }
        }
    }
}
