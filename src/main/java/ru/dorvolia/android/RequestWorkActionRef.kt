/*
 * Captures the app, the scope, the PlaybackController, the pending-playback and expanded-player
 * states, the openingWork flag and the WorkApi. It exposes requestWorkAction as a (Long,
 * HomeContentAction) function.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.home.HomeContentAction

internal class RequestWorkActionRef(
    private val app: DorvoliaApplication,
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    private val pendingPlayback: MutableState<PendingPlayback?>,
    private val expandedPlayer: MutableState<Boolean>,
    private val openingWork: MutableState<Boolean>,
    private val workApi: WorkApi,
) : (Long, HomeContentAction) -> Unit {
    override fun invoke(workId: Long, action: HomeContentAction): Unit {
                  // The captured values go to requestWorkAction by position. That order and its
                  // parameter list must change together, or same-typed states such as
                  // expandedPlayer and openingWork could silently swap.
                  openingWork.requestWorkAction(app, scope, playback, pendingPlayback, expandedPlayer, workApi, workId, action)
                }
  }
