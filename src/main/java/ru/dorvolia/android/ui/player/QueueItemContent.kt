/*
 * Draws one row of the playback queue inside a lazy list, marking the track that is playing and
 * turning a tap into a jump to that track.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState

private class QueueItemContent(
    private val items: List<PlaybackTrack>,
    private val state: PlaybackUiState,
    private val controller: PlaybackController,
    private val visibleState: MutableState<Boolean>,
    private val queueOpenState: MutableState<Boolean>,
    private val interactionState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // A row is current only when its position equals the index held in the playback state.
        val current = index == state.index
        // The lambda is reused while the controller, index and visibility state stay the same; a
        // tap seeks to the track, closes the queue, then calls reveal.
        val onClick = remember(controller, index, visibleState) {
            {
                controller.seekToTrack(index)
                queueOpenState.value = false
                visibleState.reveal(interactionState)
            }
        }
        QueueRow(index, track, current, onClick)
    }
}
