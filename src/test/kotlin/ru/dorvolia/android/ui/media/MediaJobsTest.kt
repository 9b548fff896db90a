/*
 * Drives the real application through three user paths: a saved listening position reaching the
 * continue list, the overview's continue rail being cleared, and a tap on a work page's track
 * loading the playback service. listenToTheChants signs in, saves one position and waits until the
 * account sync has uploaded it, so the first two tests call it before reading any list. The
 * file-level io and awaitMain helpers poll from the test thread while idling the main looper
 * between checks. The app's coroutines run on that looper, so nothing would progress if the test
 * thread simply blocked.
 */
package ru.dorvolia.android.ui.media

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.RequestPlaybackRef
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.ui.work.WorkScreen

/** The "continue" list and the overview's continue rail and playing from the work page through the player on the real application. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class MediaJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Not annotated as a rule itself. It runs only inside the chain below, so it cannot launch its
     * activity before the registration step has run.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // Registration happens inside evaluate, right before the wrapped compose rule runs, so
            // the activity exists in the package manager when the rule starts it.
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /** Signs in and saves a position in the chants' first track; returns the position's time. */
    private fun listenToTheChants(): Long {
        // Each io call spins the main looper until the suspend call finishes, so login's
        // main-thread work completes before the owner id is read on the next line.
        io { app.auth.login("test@example.com", "test12345") }
        val owner = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
        // Work 3 must load successfully and have audio; the cast and the !! make the test fail at
        // this point otherwise. Only its first track gets a position.
        val chants = (io { WorkApi().get(3) } as ApiResult.Success).value.audio!!.tracks.first()
        // The wall-clock time is kept and returned so a caller can compare it exactly with the
        // time the list reports back.
        val at = System.currentTimeMillis()
        app.savePlaybackPosition(owner, chants, FilePosition(75, 600, false, true, at, "3", "audio"))
        app.positionSync.requestSoon()
        // The account sync takes the position to the server, which builds the list from it.
        awaitMain { io { app.playbackStore.loadPosition(owner, chants) != null && app.playbackStore.dirtyPositions(owner).isEmpty() } }
        return at
    }

    @Test
    fun aSavedPositionPutsItsWorkInTheContinueListWithItsTime() {
        val at = listenToTheChants()
        // Built directly rather than through a screen, so its state can be read without composing
        // anything.
        val model = MediaCatalogViewModel(continueStore = app.mediaContinue)
        // The owner generation is taken from the state that listenToTheChants produced after
        // logging in.
        model.bindAuth(app.auth, app.auth.state.value.ownerGeneration)
        model.selectView(MediaView.CONTINUE)
        awaitMain { !model.state.value.pageLoading && model.state.value.items.isNotEmpty() }
        // single() also asserts that exactly one card is listed, the chants' work.
        val card = model.state.value.items.single()
        assertEquals("Песнопения Великого поста", card.title)
        // Exact equality means the saved millisecond time travels through the sync and the server
        // unchanged.
        assertEquals(at, card.lastUsedAt)
    }

    @Test
    fun theOverviewShowsTheListenedWorkInItsContinueRailUntilCleared() {
        listenToTheChants()
        compose.setContent {
            DorvoliaTheme {
                MediaCatalogScreen(
                    onHome = {}, onFund = {}, onMine = {}, onProfile = {}, onBible = {}, onSearch = {}, onOpenWork = {},
                    onWorkAction = { _, _ -> }, onReadWork = {}, hasQueuedPlayback = false, onOpenCategory = {},
                )
            }
        }
        // Only the continue rail's heading has the close button; the chants show in other rails too.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Закрыть").fetchSemanticsNodes().isNotEmpty() }
        // Counted before clearing, because the same title also appears in other rails and the
        // absolute count is not fixed.
        val copies = compose.onAllNodesWithText("Песнопения Великого поста").fetchSemanticsNodes().size
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Закрыть").fetchSemanticsNodes().isEmpty() }
        // Exactly one copy fewer means only the continue rail's card went away and the other rails
        // kept theirs.
        compose.onAllNodesWithText("Песнопения Великого поста").assertCountEquals(copies - 1)
    }

    @Test
    fun playingATrackOnTheWorkPageLoadsItIntoThePlaybackService() {
        // Bound before composing, so the player is available when the track is tapped.
        val bound = bindPlaybackService()
        val expanded = mutableStateOf(false)
        compose.setContent {
            val scope = rememberCoroutineScope()
            // The work page wired to the player as MainActivity wires it.
            val onPlay = remember { RequestPlaybackRef(scope, app.playback, mutableStateOf(null), expanded) }
            DorvoliaTheme {
                WorkScreen(
                    id = 1, onBack = {}, onHome = {}, onMedia = {}, onProfile = {}, onPlay = onPlay, onPlayAll = {}, onMine = {},
                    onDownloads = {}, onFund = {}, onOpenBook = {}, onAuthor = {}, onRelatedWorkAction = { _, _ -> },
                )
            }
        }
        awaitText("Беседа вторая. Своими словами")
        // The unmerged tree is searched because the play button's description is not on a merged
        // node.
        compose.onNodeWithContentDescription("Воспроизвести Беседа вторая. Своими словами", useUnmergedTree = true).performClick()
        // single() asserts the service holds exactly one media session.
        val player = bound.get().sessions.single().player
        // Waits for both the loaded track title and expanded turning true; the title alone would
        // not prove the request went through the ref.
        awaitMain { player.currentMediaItem?.mediaMetadata?.title == "Беседа вторая. Своими словами" && expanded.value }
        assertTrue(player.playWhenReady)
        // Two queued items, not just the tapped one.
        assertEquals(2, player.mediaItemCount)
        // Destroying the controller tears the service down, so its session does not outlive the
        // test.
        bound.destroy()
    }

    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** TestBackend.bindPlaybackService, returning the service so its player can be read and it can be destroyed. */
    private fun bindPlaybackService(): ServiceController<PlaybackService> {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        // create() runs the service's onCreate without starting it, which is enough to serve bind
        // requests.
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // Any bindService call for this component now gets the binder from onBind, since
        // Robolectric does not bind real services on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
        return service
    }
}

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
private fun <T> io(block: suspend () -> T): T {
    // A new IO scope, not tied to the test, so the block runs even while the test thread is busy
    // pumping the looper.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    awaitMain { job.isCompleted }
    // The job is already complete here; await returns the value or rethrows the block's exception
    // on the test thread.
    return runBlocking { job.await() }
}

/**
 * Checks done() about every 20 ms, for at most 20 seconds. A timeout throws IllegalStateException
 * with "timed out" rather than hanging.
 */
private fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs every task queued on the paused main looper, letting posted coroutine steps and UI
        // work move forward between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
