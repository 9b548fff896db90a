package ru.dorvolia.android

import androidx.compose.runtime.MutableState

import ru.dorvolia.android.player.PlaybackController

/** Plays the pending queue from the first track when wholeQueue is set, else from its index. */
private suspend fun playPendingWhole(
    controller: PlaybackController,
    pending: PendingPlayback,
    expandedPlayer: MutableState<Boolean>,
) {
    // wholeQueue overrides index: index 3 with wholeQueue set starts at 0.
    val start = if (pending.wholeQueue) 0 else pending.index
    // On a false result the expanded state is left unchanged.
    if (controller.play(pending.queue, start, false)) expandedPlayer.value = true
}
