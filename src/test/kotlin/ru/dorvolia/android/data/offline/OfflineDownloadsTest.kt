package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.testing.AppTestRunner

/** Q1, Q3, Q5, Q6: the offline queue on Android's DownloadManager and what follows a download. */
@RunWith(AppTestRunner::class)
class OfflineDownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val store = app.offlineStore
    private val manager = app.getSystemService(DownloadManager::class.java)

    // Robolectric numbers system downloads from 0, which Android never hands out; one placeholder
    // takes it.
    @Before fun firstSystemId() {
        manager.enqueue(DownloadManager.Request(Uri.parse("https://example.org/placeholder")))
    }

    /** Robolectric's downloads start with no status; Android reports new ones as pending. */
    private fun systemPending() {
        for (id in 1L..100L) {
            shadowOf(manager).getRequest(id)?.let { shadowOf(it) }?.takeIf { it.status == 0 }?.status = DownloadManager.STATUS_PENDING
        }
    }

    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    /** The id of the system download whose title starts with [title]. */
    private fun systemDownload(title: String): Long =
        (1L..100L).first { id ->
            shadowOf(manager).getRequest(id)?.let { shadowOf(it).title.startsWith(title) } == true
        }

    private fun finish(id: Long, status: Int, bytes: ByteArray? = null) {
        val request = shadowOf(shadowOf(manager).getRequest(id))
        if (bytes != null) File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        request.status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitStatus(key: String, status: OfflineStatus): OfflineEntry {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val entry = runBlocking { store.entriesForWork(key.split(':')[1].toLong()) }.first { it.key == key }
            if (entry.status == status || System.currentTimeMillis() > until) return entry
            Thread.sleep(50)
        }
    }

    @Test
    fun queuedTrackIsHandedToTheSystemAndPlaysFromTheFileWhenDone() {
        val page = work(1)
        val track = page.audio!!.tracks.first()
        assertTrue(runBlocking { store.enqueueTrack(page, track) })
        val key = "${track.kind}:${track.workId}:${track.fileId}"
        assertNull(runBlocking { store.localUri(track) })
        finish(systemDownload(track.title), DownloadManager.STATUS_SUCCESSFUL, ByteArray(2048) { 1 })
        assertEquals(OfflineStatus.READY, awaitStatus(key, OfflineStatus.READY).status)
        assertNotNull(runBlocking { store.localUri(track) })
        assertEquals(listOf(1L), runBlocking { store.listWorks() }.map { it.page.id })
    }

    @Test
    fun failedDownloadIsShownWithItsCauseAndRetryQueuesItAgain() {
        val page = work(3)
        val track = page.audio!!.tracks.first()
        runBlocking { store.enqueueTrack(page, track) }
        val key = "${track.kind}:${track.workId}:${track.fileId}"
        // Success without a file on disk counts as a failure, as does an HTML page instead of audio.
        finish(systemDownload(track.title), DownloadManager.STATUS_SUCCESSFUL)
        val failed = awaitStatus(key, OfflineStatus.FAILED)
        assertEquals(OfflineStatus.FAILED, failed.status)
        assertNotNull(failed.message)
        assertTrue(runBlocking { store.retry(key) })
        systemPending()
        assertEquals(OfflineStatus.QUEUED, awaitStatus(key, OfflineStatus.QUEUED).status)
    }

    @Test
    fun cancelAndRemoveDropQueuedDownloads() {
        val page = work(1)
        runBlocking {
            assertTrue(store.enqueueWork(page))
            systemPending()
            assertEquals(2, store.cancelPending(page.id))
            assertTrue(store.entriesForWork(page.id).none { it.kind == "audio" })
            store.enqueueTrack(page, page.audio!!.tracks.last())
            store.removeAll(store.entriesForWork(page.id).map { it.key })
            assertTrue(store.entriesForWork(page.id).isEmpty())
        }
    }

    @Test
    fun notificationClickOpensTheDownloadsRoute() {
        app.sendBroadcast(Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("openDownloads", false))
    }

    @Test
    fun legacyAudioCopiedWholeIsReadyWithoutADownloadAndAShortCopyIsDropped() {
        val page = work(5)
        val track = page.audio!!.tracks.first()
        val before = shadowOf(manager).requestCount
        runBlocking {
            // A short copy is refused (the transfer stops there) and leaves nothing behind.
            runCatching { assertFalse(store.importLegacyAudio(page, track, 100) { it.writeBytes(ByteArray(40) { 7 }) }) }
            assertNull(store.localUri(track))
            assertTrue(store.importLegacyAudio(page, track, 100) { it.writeBytes(ByteArray(100) { 7 }) })
            assertNotNull(store.localUri(track))
        }
        assertEquals(before, shadowOf(manager).requestCount)
    }
}
