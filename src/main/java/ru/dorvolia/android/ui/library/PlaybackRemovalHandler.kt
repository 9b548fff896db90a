/*
 * Removes nothing itself: it stores the group in the shared state, and a later call replaces any
 * earlier value.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState

internal class PlaybackRemovalHandler(
    private val playbackRemoval: MutableState<PlaybackHistoryGroup?>,
) : (PlaybackHistoryGroup) -> Unit {
    override fun invoke(it: PlaybackHistoryGroup) {
        playbackRemoval.value = it
    }
}
