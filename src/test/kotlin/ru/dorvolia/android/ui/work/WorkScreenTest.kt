/*
 * Renders WorkScreen for a work in the compose rule's host activity and checks what its controls
 * do, either through the callbacks, which store their arguments in playedAll and opened, or
 * through the app's stores and the intents it starts. The rule chain registers the host activity
 * before the compose rule launches it, and show then sets the content and waits until the first
 * track title appears. One test drives WorkViewModel directly instead of the screen. The tall
 * screen qualifier keeps more of the page inside the window.
 */
package ru.dorvolia.android.ui.work

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.data.reading.pdf.PdfRecord
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The work page on the real application against the backend stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class WorkScreenTest {
    /**
     * Not a rule on its own: the chain below wraps it, so it starts only after the activity is
     * registered.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                // Registration must come before base.evaluate, which runs the compose rule that
                // launches the activity.
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * A getter, so the context is fetched on each use, including inside the chain's statement.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Set by onPlayAll; stays null if the control never calls it, which makes the test's !! throw.
     */
    private var playedAll: PlaybackQueue? = null
    /**
     * Set by onOpenBook; the read test casts it to a PDF target.
     */
    private var opened: BookOpenTarget? = null

    private fun show(id: Long = 1) {
        compose.setContent {
            DorvoliaTheme {
                WorkScreen(
                    id = id, onBack = {}, onHome = {}, onMedia = {}, onProfile = {}, onPlay = { _, _ -> },
                    onPlayAll = { playedAll = it }, onMine = {}, onDownloads = {}, onFund = {},
                    onOpenBook = { opened = it }, onAuthor = {}, onRelatedWorkAction = { _, _ -> },
                )
            }
        }
        // The first track's title marks the page as loaded for every test that calls show.
        waitForText("Беседа первая. Зачем молиться")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollTo(matcher: SemanticsMatcher) {
        // Scrolls the first node that offers a scroll-to-node action until the matched node is
        // composed.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
    }

    @Test
    fun loadsTheWorkWithAuthorTracksAndBooks() {
        show()
        compose.onNodeWithText("Беседы о молитве").assertExists()
        compose.onAllNodesWithText("Иван Петров").onFirst().assertExists()
        compose.onNodeWithText("Беседа вторая. Своими словами").assertExists()
    }

    @Test
    fun listenPlaysTheWholeAudioQueue() {
        show()
        compose.onNodeWithTag("work-launch-audio").performClick()
        // The whole audio queue is handed over in order: file 101, then 102.
        assertEquals(listOf(101L, 102L), playedAll!!.tracks.map { it.fileId })
    }

    @Test
    fun readOpensTheFormatSheetAndItsPdfTarget() {
        show()
        compose.onNodeWithTag("work-launch-books").performClick()
        compose.onNodeWithText("Читать PDF").performClick()
        // The cast fails if the sheet delivered any other kind of target.
        val target = opened as BookOpenTarget.Pdf
        assertEquals(301L, target.bookId)
    }

    @Test
    fun favouriteAndLaterPutTheWorkOnItsShelves() {
        show()
        compose.onNodeWithText("В избранное").performClick()
        compose.onNodeWithText("На потом").performClick()
        // The button labels change once each shelf holds the work; the store is checked after
        // that, for the guest user and work id 1.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("В избранном").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Отложено").fetchSemanticsNodes().isNotEmpty()
        }
        runBlocking {
            assertTrue(app.libraryStore.contains("guest", LibraryShelf.FAVORITE_WORKS, "1"))
            assertTrue(app.libraryStore.contains("guest", LibraryShelf.LATER_WORKS, "1"))
        }
    }

    @Test
    fun shareOfATrackSendsItsPageLink() {
        show()
        compose.onAllNodesWithContentDescription("Поделиться").onFirst().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent as its extra; the shared text must include the
        // track's file id 101.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("101"))
    }

    @Test
    fun downloadOfATrackQueuesItForOfflineUse() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show()
        compose.onAllNodesWithText("Скачать").onFirst().performClick()
        // The offline store is filled asynchronously, so the test polls it until work 1 has an
        // entry for file 101.
        compose.waitUntil(10_000) { runBlocking { app.offlineStore.entriesForWork(1) }.any { it.fileId == 101L } }
        // The work document is kept with the queue, so the page opens without the network.
        assertEquals("Беседы о молитве", runBlocking { app.offlineStore.cachedWork(1) }?.title)
    }

    @Test
    fun withoutTheNetworkTheSavedCopyIsShown() {
        // The page is first loaded through the working client and one track queued, which saves
        // the work's copy offline.
        val page = (runBlocking { WorkApi().get(1) } as ApiResult.Success).value
        runBlocking { app.offlineStore.enqueueTrack(page, page.audio!!.tracks.first()) }
        // This model's client points at a path under the test server, so loading the work is
        // expected to fail and fall back to the saved copy.
        val model = WorkViewModel(WorkApi(SafeApiClient(TestBackend.start() + "/unreachable")))
        model.load(1, app.offlineStore)
        val end = System.currentTimeMillis() + 20_000
        // Polls without failing until loading ends or 20 seconds pass; the asserts below catch a
        // model still loading.
        while (model.state.value.loading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Беседы о молитве", model.state.value.page?.title)
        // The page comes from the saved copy, with an error message that offers a retry.
        assertEquals("Показана сохранённая копия. Повторить загрузку", model.state.value.error)
    }

    @Test
    fun commentsOpenTheCackleThreadInAWebView() {
        show()
        scrollTo(hasText("Показать комментарии"))
        compose.onNodeWithText("Показать комментарии").performClick()
        compose.waitForIdle()
        // Searches the activity's view tree for a WebView added by the click.
        assertTrue(findWebView(compose.activity.window.decorView) != null)
    }

    @Test
    fun pdfProgressShowsAsAReadBadge() {
        runBlocking {
            // Book 301 saved on page 4 of 10 pages; the badge is expected to read 50%.
            app.pdfPositions.save(PdfRecord(301, PdfPosition(page = 4), PdfOptions(), totalPages = 10))
        }
        show()
        waitForText("Прочитано 50%")
    }

    /**
     * Depth-first search returning the first WebView found, or null when the tree has none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
