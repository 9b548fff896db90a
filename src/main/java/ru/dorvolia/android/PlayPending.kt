package ru.dorvolia.android

import androidx.compose.runtime.MutableState

import ru.dorvolia.android.player.PlaybackController

/** Plays the pending queue from its index and expands the player on success. */
private suspend fun playPending(
    controller: PlaybackController,
    pending: PendingPlayback,
    expandedPlayer: MutableState<Boolean>,
) {
    // The player expands only when play returns true; the third argument differs from
    // playPendingWhole.
    if (controller.play(pending.queue, pending.index, true)) expandedPlayer.value = true
}
