package ru.dorvolia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackQueue

/**
 * Same captured values as RequestPlaybackRef, but it takes a whole queue with no start index.
 */
internal class RequestPlaylistRef(
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    private val pendingPlayback: MutableState<PendingPlayback?>,
    private val expandedPlayer: MutableState<Boolean>,
) : (PlaybackQueue) -> Unit {
    override fun invoke(queue: PlaybackQueue): Unit {
              pendingPlayback.requestPlaylist(scope, playback, expandedPlayer, queue)
            }
  }
