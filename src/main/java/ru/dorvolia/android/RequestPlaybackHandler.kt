/*
 * Holds a scope, a playback controller and two Compose state holders, so callers only supply a
 * queue and a start index.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackQueue

/** Forwards a playback request for a queue and start index to requestPlayback. */
private class RequestPlaybackHandler(
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    private val pendingPlayback: MutableState<PendingPlayback?>,
    private val expandedPlayer: MutableState<Boolean>,
) : (PlaybackQueue, Int) -> Unit {
    /**
     * The pending-playback state is the receiver of requestPlayback, and the held values are
     * passed along unchanged.
     */
    override fun invoke(queue: PlaybackQueue, startIndex: Int) =
        pendingPlayback.requestPlayback(scope, playback, expandedPlayer, queue, startIndex)
}
