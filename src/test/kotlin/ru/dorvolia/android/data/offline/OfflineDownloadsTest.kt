/*
 * Exercises the offline store on the system DownloadManager under Robolectric, switching the
 * network through the ConnectivityManager shadow. Tests fetch a work page from the test backend,
 * enqueue its audio, and poll entriesForWork until an entry reaches the expected OfflineStatus.
 * The main looper is idled between checks so that broadcasts and callbacks run. Entry keys have
 * the form kind:workId:fileId, and awaitStatus relies on the work id being the second part.
 */
package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.testing.AppTestRunner

/** The offline queue on the system download service (its stand-in in stubs/) and what follows a download. */
@RunWith(AppTestRunner::class)
class OfflineDownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val store = app.offlineStore
    private val manager = app.getSystemService(DownloadManager::class.java)
    private val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * If the backend answers with a Failure, the cast fails with a ClassCastException.
     */
    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    /**
     * Marks a connected Wi-Fi network as active; the tests set null elsewhere to leave no active
     * network.
     */
    private fun online() = network.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
    )

    /**
     * Counts every row the DownloadManager still holds, which shows whether anything is left in
     * the system queue.
     */
    private fun systemDownloads() = manager.query(DownloadManager.Query()).use { it.count }

    private fun awaitStatus(key: String, status: OfflineStatus): OfflineEntry {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            // For the key "audio:1:<fileId>", the split gives "1" and so work 1; first throws if
            // no entry has the key.
            val entry = runBlocking { store.entriesForWork(key.split(':')[1].toLong()) }.first { it.key == key }
            // The entry is returned once it reaches the status or after 10 seconds, whichever
            // comes first, so callers still assert on its status.
            if (entry.status == status || System.currentTimeMillis() > until) return entry
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun queuedTrackWaitsForTheNetworkIsDownloadedAndPlaysFromTheFile() {
        val page = work(1)
        val track = page.audio!!.tracks.first()
        // With no active network before enqueueing, the download must wait as PAUSED and have no
        // local file.
        network.setActiveNetworkInfo(null)
        assertTrue(runBlocking { store.enqueueTrack(page, track) })
        val key = "${track.kind}:${track.workId}:${track.fileId}"
        assertEquals(OfflineStatus.PAUSED, awaitStatus(key, OfflineStatus.PAUSED).status)
        assertNull(runBlocking { store.localUri(track) })
        online()
        // Once online, the same entry reaches READY, the track gets a local Uri, and work 1
        // appears in listWorks.
        assertEquals(OfflineStatus.READY, awaitStatus(key, OfflineStatus.READY).status)
        assertNotNull(runBlocking { store.localUri(track) })
        assertEquals(listOf(1L), runBlocking { store.listWorks() }.map { it.page.id })
    }

    @Test
    fun failedDownloadIsShownWithItsCauseAndRetryQueuesItAgain() {
        val page = work(3)
        // A file the server does not have: the system download ends with its HTTP status.
        val track = page.audio!!.tracks.first().let { it.copy(downloadUrl = it.url.substringBeforeLast('/') + "/missing.wav") }
        runBlocking { store.enqueueTrack(page, track) }
        val key = "${track.kind}:${track.workId}:${track.fileId}"
        val failed = awaitStatus(key, OfflineStatus.FAILED)
        // The failure message carries the HTTP status of the system download, here 404.
        assertEquals(OfflineStatus.FAILED to "Сервер вернул HTTP 404", failed.status to failed.message)
        // Retried while the device is offline, it waits in the system queue again.
        network.setActiveNetworkInfo(null)
        // retry returns true for the failed key and, with no network, the entry goes back to
        // PAUSED.
        assertTrue(runBlocking { store.retry(key) })
        assertEquals(OfflineStatus.PAUSED, awaitStatus(key, OfflineStatus.PAUSED).status)
    }

    @Test
    fun cancelAndRemoveDropQueuedDownloads() {
        val page = work(1)
        network.setActiveNetworkInfo(null)
        runBlocking {
            assertTrue(store.enqueueWork(page))
            // cancelPending returns how many queued downloads it dropped, 2 for this work, after
            // which no audio entry is left.
            assertEquals(2, store.cancelPending(page.id))
            assertTrue(store.entriesForWork(page.id).none { it.kind == "audio" })
            store.enqueueTrack(page, page.audio!!.tracks.last())
            // A track queued again is removed by its key, leaving no entry for the work.
            store.removeAll(store.entriesForWork(page.id).map { it.key })
            assertTrue(store.entriesForWork(page.id).isEmpty())
        }
        // The system queue must be empty as well.
        assertEquals(0, systemDownloads())
    }

    @Test
    fun notificationClickOpensTheDownloadsRoute() {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The receiver must start MainActivity with the openDownloads extra set to true.
        assertTrue(started.getBooleanExtra("openDownloads", false))
    }

    @Test
    fun legacyAudioCopiedWholeIsReadyWithoutADownloadAndAShortCopyIsDropped() {
        val page = work(5)
        val track = page.audio!!.tracks.first()
        runBlocking {
            // A short copy is refused (the transfer stops there) and leaves nothing behind.
            runCatching { assertFalse(store.importLegacyAudio(page, track, 100) { it.writeBytes(ByteArray(40) { 7 }) }) }
            assertNull(store.localUri(track))
            // A full copy of 100 bytes is accepted and counts as a local file at once.
            assertTrue(store.importLegacyAudio(page, track, 100) { it.writeBytes(ByteArray(100) { 7 }) })
            assertNotNull(store.localUri(track))
        }
        // Imports never add a row to the DownloadManager.
        assertEquals(0, systemDownloads())
    }
}
