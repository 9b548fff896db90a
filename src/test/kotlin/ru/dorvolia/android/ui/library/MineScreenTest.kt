/*
 * Tests MineScreen set directly as content in a plain ComponentActivity, with the application's
 * own stores filled before it is shown. The compose rule runs inside a RuleChain whose outer rule
 * registers ComponentActivity with the shadow package manager before the compose rule launches it.
 * All navigation callbacks are no-ops except onWork, which appends opened work ids to opened. Rail
 * order is checked both in MineRailOrderStore and on screen, by comparing the top edges that top
 * reads.
 */
package ru.dorvolia.android.ui.library

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.library.MineRailOrderStore
import ru.dorvolia.android.data.library.completeMineRailOrder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.BookReaderApi
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** Mine and its download rails on the real application, against the stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MineScreenTest {
    private val compose = createComposeRule()
    /**
     * The outer rule runs first, so the activity is registered before the compose rule launches
     * it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Ids passed to onWork, in click order.
     */
    private val opened = mutableListOf<Long>()

    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    private fun show() = compose.setContent {
        DorvoliaTheme {
            MineScreen(
                onHome = {}, onProfile = {}, onWork = { opened += it }, onDownloads = { _, _ -> },
                onWorkAction = { _, _ -> }, onMediaFile = { _, _, _ -> }, onReadingFile = {},
                hasQueuedPlayback = false, onDonate = {}, onOpen = {}, requestDownloads = false,
                onAnnotations = {}, onOpenPdf = { _, _ -> },
            )
        }
    }

    /**
     * Substring match over the merged tree for up to 20 s; a timeout throws.
     */
    private fun await(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Work 1 among the favourites, work 3 on the later shelf, both rails shown. */
    private fun showFavouriteAndLaterWorks() {
        runBlocking {
            app.libraryStore.toggle("guest", LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1)))
            app.libraryStore.toggle("guest", LibraryItem.work(LibraryShelf.LATER_WORKS, work(3)))
        }
        show()
        await(MineRail.FAVORITE_WORKS.title)
        await(MineRail.LATER_WORKS.title)
    }

    /**
     * Top edge in root coordinates of the first node with exactly this text; a smaller value is
     * higher on screen, and no match makes first throw.
     */
    private fun top(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun favouriteAndLaterWorksShowOnTheirShelvesAndACardOpensItsWork() {
        showFavouriteAndLaterWorks()
        await("Беседы о молитве")
        await("Песнопения Великого поста")
        // useUnmergedTree matches the title text node itself rather than the card's merged node.
        compose.onNodeWithText("Беседы о молитве", useUnmergedTree = true).performClick()
        compose.waitUntil(5_000) { opened.isNotEmpty() }
        // Exactly one open, and it is work 1.
        assertEquals(listOf(1L), opened)
    }

    @Test
    fun visitedWorkShowsInTheHistoryRail() {
        runBlocking { app.historyStore.record("guest", HistoryEntry.work(work(5))) }
        show()
        await(MineRail.HISTORY_VISITS.title)
        await("Сказание о тихом граде")
    }

    @Test
    fun savedRailOrderIsKeptAndShown() {
        // Built from two rails with later works ahead of favourites.
        val order = completeMineRailOrder(listOf(MineRail.LATER_WORKS, MineRail.FAVORITE_WORKS))
        app.saveMineRailOrder(order)
        // The save completes asynchronously; the loop idles the main looper until the store reads
        // back the same order.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { MineRailOrderStore(app).read() } == order
        }
        showFavouriteAndLaterWorks()
        assertTrue(top(MineRail.LATER_WORKS.title) < top(MineRail.FAVORITE_WORKS.title))
    }

    @Test
    fun placeholderStandsInForTheRailsUntilTheShelvesLoad() {
        // A favourite exists, so the rails have something to replace the placeholder with.
        runBlocking { app.libraryStore.toggle("guest", LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1))) }
        // No frame is drawn after the first one, so the screen stays as it was before the shelves
        // were read.
        compose.mainClock.autoAdvance = false
        show()
        // With the clock paused, only the first frame exists, and it carries the loading tag.
        compose.onNodeWithTag("mine-loading").assertExists()
        compose.mainClock.autoAdvance = true
        await("Беседы о молитве")
        // Once the shelf's card shows, the placeholder is gone.
        compose.onNodeWithTag("mine-loading").assertDoesNotExist()
    }

    @Test
    fun railMovedDownFromItsHeadingStaysMoved() {
        showFavouriteAndLaterWorks()
        // The favourites come first, so their «Ниже» comes first.
        compose.onAllNodesWithContentDescription("Ниже").onFirst().performClick()
        // Moving favourites down one place puts later works above them.
        compose.waitUntil(10_000) { top(MineRail.LATER_WORKS.title) < top(MineRail.FAVORITE_WORKS.title) }
        // What the next start reads.
        val order = runBlocking { MineRailOrderStore(app).read() }
        // The saved order agrees with the screen.
        assertTrue(order.indexOf(MineRail.LATER_WORKS) < order.indexOf(MineRail.FAVORITE_WORKS))
    }

    @Test
    fun savedBookAndDownloadedAudioShowInTheDownloadRails() {
        val page = work(5)
        runBlocking {
            // Book 303 from the reader API; the non-null assertion requires it to carry a book.
            val book = (BookReaderApi().book(303) as ApiResult.Success).value.book!!
            // save reports success; the book is pinned.
            assertTrue(app.readerStore.save(book, null, pin = true))
            // Imports 64 bytes, each equal to 3, as the first track's legacy audio file, matching
            // the 64 passed alongside.
            assertTrue(app.offlineStore.importLegacyAudio(page, page.audio!!.tracks.first(), 64) { it.writeBytes(ByteArray(64) { 3 }) })
        }
        show()
        await(MineRail.DOWNLOAD_BOOKS.title)
        await(MineRail.DOWNLOAD_AUDIO.title)
        // Work 5's title appears in the audio download rail.
        await(page.title)
    }
}

/** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
private class ComponentActivityRegistered : ExternalResource() {
    /**
     * Runs before each test; the activity is added only when it is not yet known.
     */
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
