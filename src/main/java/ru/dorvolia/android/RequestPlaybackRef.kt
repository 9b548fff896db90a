/*
 * Packages a CoroutineScope, a PlaybackController and two Compose MutableState holders into a
 * (PlaybackQueue, Int) function; each call hands them, along with the queue and index, to the
 * requestPlayback extension on pendingPlayback.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackQueue

internal class RequestPlaybackRef(
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    private val pendingPlayback: MutableState<PendingPlayback?>,
    private val expandedPlayer: MutableState<Boolean>,
) : (PlaybackQueue, Int) -> Unit {
    override fun invoke(queue: PlaybackQueue, index: Int): Unit {
            pendingPlayback.requestPlayback(scope, playback, expandedPlayer, queue, index)
          }
  }
