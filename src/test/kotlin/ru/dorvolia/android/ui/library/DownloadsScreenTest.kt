/*
 * Opens MainActivity on its downloads route and checks the download rails and files sheet against
 * the app's real offlineStore: cancelling queued downloads, retrying a failed file, deleting a
 * finished one, playing a downloaded track and opening a downloaded book. Files are put in place
 * with importLegacyAudio or downloaded with enqueueTrack and enqueueBook, and the network shadow
 * switches the device offline to keep downloads waiting. A real PlaybackService is created and
 * bound before each test, so the test can read the player that the app's playback drives. Store
 * state is polled with until, which idles the main looper, and screen text is awaited with await.
 */
package ru.dorvolia.android.ui.library

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.update.AppUpdateRepository
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.testing.AppTestRunner

/** The downloads route (Mine's download rails, opened as MainActivity opens it) and its files used offline. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DownloadsScreenTest {
    /**
     * Empty, because the activity is launched through ActivityScenario rather than by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val store = app.offlineStore
    /**
     * Switching the active network here makes the device look offline to the app and its
     * downloads.
     */
    private val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun setUp() {
        // The service is created with the session interface intent, and its binder is registered
        // so the app's bindService to PlaybackService reaches this same instance and its player
        // can be inspected.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    @After fun tearDown() { service.destroy() }

    /**
     * Throws if the request does not succeed, so a missing work fails the test here.
     */
    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    private fun openDownloads(): ActivityScenario<MainActivity> {
        // The stand-in offers an optional update whose dialog would cover the screen.
        runBlocking { AppUpdateRepository(app).run { check()?.let { skip(it) } } }
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("openDownloads", true))
            .also { compose.mainClock.advanceTimeBy(4_000) }
    }

    /**
     * Matches substrings and does not idle the looper, unlike until.
     */
    private fun await(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun count(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size

    /**
     * Idles the main looper on each poll so store updates posted to it take effect.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun onlyUnfinishedWorksStandInTheQueueAndCancelStopsTheirDownloads() {
        val ready = work(5)
        val queued = work(3)
        runBlocking {
            // A 64-byte file stands in as the finished audio download for work 5.
            assertTrue(store.importLegacyAudio(ready, ready.audio!!.tracks.first(), 64) { it.writeBytes(ByteArray(64) { 3 }) })
            // The device is offline, so the system keeps the download waiting.
            network.setActiveNetworkInfo(null)
            assertTrue(store.enqueueTrack(queued, queued.audio!!.tracks.first()))
        }
        openDownloads().use {
            await(MineRail.DOWNLOAD_QUEUE.title)
            await(MineRail.DOWNLOAD_AUDIO.title)
            // The queued work is on the queue and audio rails, the finished one on the audio rail only.
            assertEquals(2 to 1, count("mine-card:download:3") to count("mine-card:download:5"))
            compose.onAllNodes(hasText("Отменить")).onFirst().performClick()
            // Cancelling removes every audio entry of work 3, while work 5's finished file stays
            // READY.
            until { runBlocking { store.entriesForWork(3) }.none { it.kind == "audio" } }
            assertEquals(OfflineStatus.READY, runBlocking { store.entriesForWork(5) }.single { it.kind == "audio" }.status)
        }
    }

    @Test
    fun filesSheetRetriesAFailedFileAndDeletesAFinishedOne() {
        val page = work(1)
        val (first, second) = page.audio!!.tracks
        runBlocking {
            store.importLegacyAudio(page, first, 64) { it.writeBytes(ByteArray(64) { 3 }) }
            // A file the server does not have: the system download fails.
            store.enqueueTrack(page, second.copy(downloadUrl = second.url.substringBeforeLast('/') + "/missing.wav"))
        }
        // Waits for the failure before opening the screen, so the sheet shows the file as failed.
        until { runBlocking { store.entriesForWork(1) }.any { it.status == OfflineStatus.FAILED } }
        openDownloads().use {
            await(MineRail.DOWNLOAD_AUDIO.title)
            compose.onNode(hasText("Файлы")).performClick()
            await(second.title)
            // Retried while the device is offline, the file waits in the system queue again, so the
            // finished one has the only delete button.
            network.setActiveNetworkInfo(null)
            compose.onNode(hasContentDescription("Повторить")).performClick()
            // Once the failed entry is gone and only one delete button is left, the retried file
            // is waiting and the finished file is the only one that can be deleted.
            until {
                runBlocking { store.entriesForWork(1) }.none { it.status == OfflineStatus.FAILED } &&
                    compose.onAllNodes(hasContentDescription("Удалить файл")).fetchSemanticsNodes().size == 1
            }
            compose.onNode(hasContentDescription("Удалить файл")).performClick()
            // Deleting the file clears the local URI of the first track.
            until { runBlocking { store.localUri(first) } == null }
        }
    }

    @Test
    fun downloadedTrackPlaysFromItsFile() {
        val page = work(5)
        val track = page.audio!!.tracks.first()
        // The device is online here, so the download runs to READY.
        runBlocking { assertTrue(store.enqueueTrack(page, track)) }
        until { runBlocking { store.entriesForWork(5) }.any { it.kind == "audio" && it.status == OfflineStatus.READY } }
        val local = runBlocking { store.localUri(track) }!!
        openDownloads().use {
            await(MineRail.DOWNLOAD_AUDIO.title)
            compose.onNode(hasText("Файлы")).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Открыть файл")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Открыть файл")).performClick()
            // The service's one session holds the player the app drives.
            val player: Player = service.get().sessions.single().player
            // Playback uses the local file URI rather than the track's remote URL.
            until { player.currentMediaItem?.localConfiguration?.uri?.toString() == local }
            assertTrue(local.startsWith("file:"))
        }
    }

    @Test
    fun downloadedBookFileOpensInABookApp() {
        val page = work(1)
        val book = page.books.first()
        // The FB2 format is the one downloaded and later picked in the sheet.
        val fb2 = book.formats.first { it.key == "fb2" }
        runBlocking { assertTrue(store.enqueueBook(page, book, fb2)) }
        until { runBlocking { store.entriesForWork(1) }.any { it.kind == "book" && it.status == OfflineStatus.READY } }
        openDownloads().use {
            await(MineRail.DOWNLOAD_BOOKS.title)
            compose.onNode(hasText("Файлы")).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Открыть файл")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Открыть файл")).performClick()
            await("· FB2")
            compose.onNode(hasText("· FB2", substring = true)).performClick()
            // The chooser starts asynchronously, so this waits until an activity start has been
            // recorded.
            until { shadowOf(app).peekNextStartedActivity() != null }
            val chooser = shadowOf(app).nextStartedActivity
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_VIEW, chooser.action to view.action)
            // The book is handed out as a content URI under the app's .offline authority, not as a
            // file path.
            assertTrue(view.dataString!!, view.dataString!!.startsWith("content://${app.packageName}.offline/"))
        }
    }
}
