/*
 * Chooses where to resume a playback queue, or returns null when the queue is empty or nothing
 * qualifies. For the same queue id, it first tries the saved current track; otherwise it takes the
 * most recently updated track that was started and not finished.
 */
package ru.dorvolia.android.player

// Minimum position for resuming the first track of a queue.
private const val RESUME_THRESHOLD_MS = 5000L

fun selectQueueResume(
    queue: PlaybackQueue,
    savedQueue: PlaybackQueue?,
    positions: Map<Long, FilePosition>,
): QueueResumeCandidate? {
    if (queue.tracks.isEmpty()) return null
    val sameQueue = savedQueue?.id == queue.id
    if (sameQueue) {
        val savedTrack = savedQueue.tracks.getOrNull(savedQueue.index)
        // Matches by fileId and kind rather than by index, so a reordered queue still finds the
        // saved track; it is -1 if the saved index is out of range.
        val currentIndex = savedTrack
            ?.let { track ->
                queue.tracks.indexOfFirst { it.fileId == track.fileId && it.kind == track.kind }
            }
            ?: -1
        if (currentIndex >= 0) {
            val current = positions[queue.tracks[currentIndex].fileId]
            val restoredMillis = current?.restoreMillis ?: 0L
            // Track 0 at 3000 ms is rejected because it is under the threshold and falls through
            // to the scan below, while any later track resumes even at 0 ms.
            val canRestore =
                !(current?.finished == true) &&
                    (currentIndex > 0 || restoredMillis >= RESUME_THRESHOLD_MS)
            if (canRestore) return QueueResumeCandidate(index = currentIndex, positionMs = restoredMillis)
        }
    }

    // Otherwise pick the most recently updated started, unfinished track.
    return queue.tracks
        .mapIndexedNotNull { index, track ->
            val position = positions[track.fileId] ?: return@mapIndexedNotNull null
            when {
                !position.wasStarted || position.finished -> null
                index == 0 && position.restoreMillis < RESUME_THRESHOLD_MS -> null
                else -> Triple(index, position.restoreMillis, position.updatedAt)
            }
        }
        .maxByOrNull { it.third }
        ?.let { (index, positionMs, _) -> QueueResumeCandidate(index, positionMs) }
}
