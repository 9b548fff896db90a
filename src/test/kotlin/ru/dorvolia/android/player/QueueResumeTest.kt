/*
 * Checks playback resume. A saved queue and per-track positions are read back from playbackStore.
 * selectQueueResume then picks a track index and millisecond position, or null when resuming is
 * refused.
 */
package ru.dorvolia.android.player

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** The last queue and the track's position are kept and the resume point chosen from them. */
@RunWith(AppTestRunner::class)
class QueueResumeTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Tracks 1 to 3 of work 90, each 1800 s long; the track number is also its id.
     */
    private fun track(n: Long) = PlaybackTrack("t$n", n, "audio", "Глава $n", "https://cdn.example/$n.mp3", "90", "Книга", null, null, 1800)
    private val queue = PlaybackQueue("work:90", "Книга", listOf(track(1), track(2), track(3)), 1)

    @Test
    fun savedQueueResumesAtTheSavedTrackAndPosition() {
        val now = System.currentTimeMillis()
        // Index 1 is track 2, saved at 75 s.
        app.savePlaybackQueue("guest", queue, app.playbackStore.queueEpoch("guest"), now, 75, false)
        app.savePlaybackPosition("guest", track(2), FilePosition(75, 1800, false, true, now, "90", "audio"))
        // Both saves land asynchronously, so the test waits until each reads back.
        waitFor { app.playbackStore.loadQueue("guest")?.index == 1 && app.playbackStore.loadPosition("guest", track(2)) != null }
        val saved = io { app.playbackStore.loadQueue("guest") }
        val positions = io { app.playbackStore.loadQueuePositions("guest", queue.tracks) }
        // The saved 75 s becomes 75 000 ms.
        assertEquals(QueueResumeCandidate(index = 1, positionMs = 75_000), selectQueueResume(queue, saved, positions))
    }

    @Test
    fun aFinishedOrBarelyStartedFirstTrackIsNotResumed() {
        val first = queue.copy(index = 0)
        // 3 s into an 1800 s first track is not resumed, and neither is a position marked
        // finished.
        assertNull(selectQueueResume(first, first, mapOf(1L to FilePosition(3, 1800, false, true, 1, "90", "audio"))))
        assertNull(selectQueueResume(first, first, mapOf(1L to FilePosition(900, 1800, true, true, 1, "90", "audio"))))
    }
}
