/*
 * Renders one queue row from a shared track list, playback UI state and controller, marking the
 * row whose index equals state.index and seeking to that row on click.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState

class WideAudioQueueItem(
    private val items: List<PlaybackTrack>,
    private val state: PlaybackUiState,
    private val controller: PlaybackController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Keyed on controller and index, so the same seek handler survives recomposition and is
        // rebuilt only when either changes.
        val onClick = remember(controller, index) { WideAudioQueueSeek(controller, index) }
        QueueRow(
            index,
            track,
            index == state.index,
            onClick,
        )
    }
}
