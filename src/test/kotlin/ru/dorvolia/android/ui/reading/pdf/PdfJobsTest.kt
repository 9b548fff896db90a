package ru.dorvolia.android.ui.reading.pdf

import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The PDF reader's screen, with the stand-in for the device's PDF renderer (stubs/). */
@RunWith(AppTestRunner::class)
class PdfJobsTest {
    val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRegistered()).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val model by lazy { PdfReaderViewModel(app) }

    private fun standInPdf() = URL(TestBackend.start() + "/files/book/302.pdf").readBytes()

    /** Imports a hand-written personal PDF of [pages] pages (the renderer stand-in counts its page objects). */
    private fun personalPdf(pages: Int): Long {
        val text = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count $pages /MediaBox [0 0 612 792] >> endobj\n" +
            (1..pages).joinToString("") { "${it + 2} 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" } + "%%EOF\n"
        val file = File(app.cacheDir, "pages-$pages.pdf").apply { writeText(text) }
        return runBlocking { app.personalBooks.import(Uri.fromFile(file)) }.bookId
    }

    private fun waitForPage(page: Int, of: Int) =
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Страница $page из $of").fetchSemanticsNodes().isNotEmpty() }

    /** A tap in the middle of the page shows the toolbar (after the double-tap wait). */
    private fun showControls(page: String) {
        compose.onNodeWithContentDescription(page).performTouchInput { click(center) }
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Opens [bookId] in the reader screen and waits for its first page. */
    private fun open(bookId: Long, workId: Long) {
        compose.setContent { DorvoliaTheme { PdfReaderScreen(bookId, workId, onBack = {}, model = model) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Страница 1 из 1").fetchSemanticsNodes().isNotEmpty() }
    }

    /** A personal PDF is imported (checked by rendering its first page) and opens in the reader. */
    @Test
    fun personalPdfImportsAndOpens() {
        val file = File(app.cacheDir, "lecture.pdf").apply { writeBytes(standInPdf()) }
        val book = runBlocking { app.personalBooks.import(Uri.fromFile(file)) }
        assertEquals("pdf", book.format)
        open(book.bookId, 0)
        assertEquals("lecture", model.state.value.title)
    }

    /** A double tap zooms the page; the settings sheet's theme and side crop change the reader's options, which are saved. */
    @Test
    fun zoomAndPageOptions() {
        open(302, 4)
        val page = compose.onNodeWithContentDescription("Страница 1 из 1")
        page.performTouchInput { doubleClick(center) }
        compose.waitUntil(5_000) { model.state.value.position.zoom > 1f }
        page.assert(hasStateDescription("Масштаб: 250%"))
        page.performTouchInput { click(center) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Настройки PDF").performClick()
        compose.onNodeWithTag("pdf-crop-horizontal").performSemanticsAction(SemanticsActions.SetProgress) { it(0.1f) }
        compose.onNodeWithText("Сепия").performScrollTo().performClick()
        compose.waitUntil(5_000) { model.state.value.options.let { it.theme == "sepia" && abs(it.horizontalCrop - 0.1f) < 0.01f } }
        // Saves are debounced on the main looper, whose clock Robolectric moves only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(10_000) { runBlocking { app.pdfPositions.load(302, "guest") }?.options?.theme == "sepia" }
    }

    /** The page reached in the reader is saved when it closes, and the reader opened again returns to it. */
    @Test
    fun reopensAtTheSavedPage() {
        val bookId = personalPdf(4)
        var reader by mutableStateOf<PdfReaderViewModel?>(model)
        compose.setContent { DorvoliaTheme { reader?.let { PdfReaderScreen(bookId, 0, onBack = {}, model = it) } } }
        waitForPage(1, 4)
        showControls("Страница 1 из 4")
        repeat(2) { compose.onNodeWithContentDescription("Следующая страница").performClick() }
        waitForPage(3, 4)
        reader = null
        compose.waitForIdle()
        reader = PdfReaderViewModel(app)
        waitForPage(3, 4)
        assertEquals(2, reader!!.state.value.position.page)
    }

    /** The toolbar's toggle bookmarks the page, and the bookmarks sheet lists it. */
    @Test
    fun bookmarkIsListedInTheSheet() {
        val bookId = personalPdf(3)
        compose.setContent { DorvoliaTheme { PdfReaderScreen(bookId, 0, onBack = {}, model = model) } }
        waitForPage(1, 3)
        showControls("Страница 1 из 3")
        compose.onNodeWithContentDescription("Следующая страница").performClick()
        waitForPage(2, 3)
        compose.onNodeWithContentDescription("Добавить закладку PDF").performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithContentDescription("Убрать закладку PDF").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Закладки PDF").performClick()
        compose.onNodeWithTag("pdf-bookmark:1").assertTextContains("Страница 2")
    }

    /** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
    private class HostRegistered : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
}
