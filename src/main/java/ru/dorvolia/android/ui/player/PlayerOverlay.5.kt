package ru.dorvolia.android.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.math.abs
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Draws the swipeable cover artwork; a horizontal drag past a fifth of the width
// switches to the next or previous track.
@Composable
private fun SwipeArtwork(track: PlaybackTrack, state: PlaybackUiState, controller: PlaybackController, modifier: Modifier) {
    // Keyed on the track id, so a new track starts centred with no drag in progress.
    val dragOffset = remember(track.id) { mutableFloatStateOf(0f) }
    val dragging = remember(track.id) { mutableStateOf(false) }
    // The duration is 0 while the finger is down, so the cover follows it exactly. After release,
    // the reset to 0 eases back over 220 ms.
    val animated by animateFloatAsState(
        targetValue = dragOffset.floatValue,
        animationSpec = tween(durationMillis = if (dragging.value) 0 else 220),
        label = "Сдвиг обложки",
    )
    AsyncImage(
        model = track.cover,
        contentDescription = "Обложка ${track.workTitle}",
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .graphicsLayer { translationX = animated }
            .pointerInput(track.id, state.index, state.tracks.size) {
                // The detector restarts whenever the track, index or list size changes. The offset
                // is clamped to plus or minus the width.
                detectHorizontalDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragCancel = { dragging.value = false; dragOffset.floatValue = 0f },
                    onDragEnd = {
                        val threshold = size.width * 0.20f
                        if (abs(dragOffset.floatValue) > threshold) {
                            // Dragging left (negative offset) goes to the next track and dragging
                            // right goes to the previous one. On a 1000 px wide cover, the drag
                            // must pass 200 px to count.
                            if (dragOffset.floatValue < 0f) controller.next() else controller.previousTrack()
                        }
                        dragging.value = false
                        dragOffset.floatValue = 0f
                    },
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        dragOffset.floatValue = (dragOffset.floatValue + amount)
                            .coerceIn(-size.width.toFloat(), size.width.toFloat())
                    },
                )
            }
            .background(DorvoliaColors.videoSurface),
    )
}
