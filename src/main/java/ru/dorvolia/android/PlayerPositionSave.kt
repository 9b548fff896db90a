/*
 * Stores a write's track position under its owner in playback storage.
 */
package ru.dorvolia.android

private suspend fun DorvoliaApplication.savePlayerPosition(
    write: DorvoliaApplication.PlayerPositionWrite
) {
    playbackStore.savePosition(write.owner, write.track, write.position)
}
