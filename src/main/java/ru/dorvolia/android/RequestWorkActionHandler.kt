/*
 * Bundles everything requestWorkAction needs, including the playback controller and its pending
 * and expanded-player state, into a callback that takes a work ID and a home content action.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.home.HomeContentAction

/** Forwards a home content action for a work to requestWorkAction. */
private class RequestWorkActionHandler(
    private val app: DorvoliaApplication,
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    private val pendingPlayback: MutableState<PendingPlayback?>,
    private val expandedPlayer: MutableState<Boolean>,
    private val openingWork: MutableState<Boolean>,
    private val workApi: WorkApi,
) : (Long, HomeContentAction) -> Unit {
    /**
     * The opening-work flag is the receiver, and the held values and both arguments follow in a
     * fixed order.
     */
    override fun invoke(workId: Long, action: HomeContentAction) =
        openingWork.requestWorkAction(app, scope, playback, pendingPlayback, expandedPlayer, workApi, workId, action)
}
