/*
 * Removes one playback-history group for an owner through the view model. It flags progress in
 * Compose state and clears the pending group only when the removal succeeds.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class RemovePlayback(
    private val model: MineViewModel,
    private val owner: String,
    private val group: PlaybackHistoryGroup,
    private val removingPlayback: MutableState<Boolean>,
    private val playbackRemoval: MutableState<PlaybackHistoryGroup?>,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        removingPlayback.value = true
        try {
            model.removePlaybackGroup(owner, group)
            playbackRemoval.value = null
        } catch (cause: CancellationException) {
            // This is rethrown so coroutine cancellation propagates instead of setting the failure
            // message.
            throw cause
        } catch (_: Exception) {
            message.value = "Не удалось убрать произведение из истории."
        } finally {
            // This runs in every outcome, so the flag cannot stay raised.
            removingPlayback.value = false
        }
    }
}
