package ru.dorvolia.android.ui.player

import android.graphics.Rect
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState

@Composable
fun ExpandedPlayer(
    state: PlaybackUiState,
    controller: PlaybackController,
    onCollapse: () -> Unit,
    pictureInPicture: Boolean = false,
    onVideoBounds: (Rect?) -> Unit = {},
) {
    // With no current item nothing is drawn.
    val current = state.current ?: return
    if (current.isVideo) {
        // Returning keeps the audio layouts from also composing.
        VideoPlayerScreen(state, controller, onCollapse, pictureInPicture, onVideoBounds)
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        if (maxWidth >= 840.dp) WideAudioPlayer(state, controller, onCollapse)
        else CompactAudioPlayer(state, controller, onCollapse)
    }
}

// Seeks to the dragged slider fraction of the duration, then clears it; a negative value means no drag is pending.
private fun commitMiniPlayerSeek(
    duration: Long,
    onSeek: (Long) -> Unit,
    sliderValue: MutableFloatState,
) {
    if (miniPlayerSliderValue(sliderValue) >= 0f && duration > 0L) {
        // With duration 200000 and fraction 0.25 this seeks to 50000; toLong truncates.
        onSeek((duration * miniPlayerSliderValue(sliderValue)).toLong())
    }
    // The reset also runs when no seek happened, so a fraction left from a zero-duration drag
    // never applies later.
    setMiniPlayerSliderValue(sliderValue, -1f)
}
