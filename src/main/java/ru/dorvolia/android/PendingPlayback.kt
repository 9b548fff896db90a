package ru.dorvolia.android

import ru.dorvolia.android.player.PlaybackQueue

/**
 * playPending always starts at index; only playPendingWhole honours wholeQueue.
 */
data class PendingPlayback(
    val queue: PlaybackQueue,
    val index: Int,
    val positionMs: Long,
    // When set, playPendingWhole starts from the first track instead of index.
    val wholeQueue: Boolean = false,
)
