/*
 * Checks how saved playback and reading progress become per-work usage, both through the app's
 * contentUsage state flow and directly through combineMediaUsage.
 */
package ru.dorvolia.android.data.usage

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** Saved playback progress shows up as the work's usage badge data. */
@RunWith(AppTestRunner::class)
class ContentUsageRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun savedPositionBecomesTheWorksUsage() {
        val track = PlaybackTrack("a", 801, "audio", "Глава", "https://cdn.example/a.mp3", "88", "Книга", null, null, 1200)
        // 120 s of 1200 for work "88"; the usage is keyed by that id as a Long, 88L.
        app.savePlaybackPosition("guest", track, FilePosition(120, 1200, false, true, System.currentTimeMillis(), "88", "audio"))
        // Suspends until the state emits an entry for work 88.
        val usage = io { app.contentUsage.state.first { it.media[88L] != null } }.media.getValue(88L)
        assertEquals("audio" to 120L, usage.kind to usage.seconds)
    }

    @Test
    fun unstartedFilesAndNewerEntriesDecideTheUsage() {
        val files = JSONObject()
            .put("1", FilePosition(0, 100, false, false, 10, "5", "audio").toJson())
            .put("2", FilePosition(30, 100, false, true, 20, "6", "video").toJson())
        val book = ReaderProgress.fromJson(JSONObject("""{"bookId":6,"segmentId":"c3","chapterIndex":2,"intraBlockFraction":0.5,"totalChapters":10,"updatedAt":30}"""))!!
        // Book progress for work 6 is stamped 30, newer than the video's 20, so the book wins. Its
        // fraction 0.25 agrees with (chapterIndex 2 + 0.5) / 10 chapters.
        val usage = combineMediaUsage(files, mapOf(6L to book))
        assertEquals(setOf(6L), usage.keys)
        assertEquals("book" to 0.25f, usage.getValue(6L).kind to usage.getValue(6L).fraction)
    }
}
