/*
 * Saves a player queue to playback storage, then optionally to account state.
 */
package ru.dorvolia.android

internal suspend fun DorvoliaApplication.savePlayerQueue(write: DorvoliaApplication.PlayerQueueWrite) {
    playbackStore.saveQueue(write.owner, write.queue, write.epoch, write.capturedAt)
    // Account state is updated only when the write sets updateAccount.
    if (write.updateAccount) {
        accountState.recordQueue(
            write.owner,
            write.queue,
            write.capturedAt,
            write.seconds
        )
    }
}
