/*
 * Holds an immutable snapshot of playback state for the UI: the decoded queue, position, modes and
 * the controller.
 */
package ru.dorvolia.android.player

import androidx.media3.common.Player
import androidx.media3.session.MediaController

data class PlaybackUiState(
    val tracks: List<PlaybackTrack> = emptyList(),
    val index: Int = 0,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val speed: Float = 1f,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val shuffle: Boolean = false,
    val player: MediaController? = null,
) {
    /**
     * This is null when index falls outside tracks, including when the queue is empty.
     */
    val current: PlaybackTrack? get() = tracks.getOrNull(index)
    val hasQueue: Boolean get() = tracks.isNotEmpty()
}
