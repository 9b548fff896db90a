package ru.dorvolia.android.ui.reading.pdf

import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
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
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The PDF reader's screen (H1, H2) with the test stand-in for the device's PDF renderer. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class PdfJobsTest {
    val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRegistered()).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val model by lazy { PdfReaderViewModel(app) }

    private fun standInPdf() = URL(TestBackend.start() + "/files/book/302.pdf").readBytes()

    /** Opens [bookId] in the reader screen and waits for its first page. */
    private fun open(bookId: Long, workId: Long) {
        compose.setContent { DorvoliaTheme { PdfReaderScreen(bookId, workId, onBack = {}, model = model) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Страница 1 из 1").fetchSemanticsNodes().isNotEmpty() }
    }

    /** H1: the work's PDF file from the backend, once kept in the reading cache, opens with its pages and title. */
    @Test
    fun workPdfOpens() {
        runBlocking { app.pdfFiles.get(302, "Конспект лекций") { it.writeBytes(standInPdf()); ApiResult.Success(Unit) } }
        open(302, 4)
        assertEquals("Конспект лекций", model.state.value.title)
        assertEquals(1, model.state.value.document?.pageCount)
    }

    /** H1 + J1: a personal PDF is imported (checked by rendering its first page) and opens in the reader. */
    @Test
    fun personalPdfImportsAndOpens() {
        val file = File(app.cacheDir, "lecture.pdf").apply { writeBytes(standInPdf()) }
        val book = runBlocking { app.personalBooks.import(Uri.fromFile(file)) }
        assertEquals("pdf", book.format)
        open(book.bookId, 0)
        assertEquals("lecture", model.state.value.title)
    }

    /** H2: a double tap zooms the page; the settings sheet's theme and side crop change the reader's options, which are saved. */
    @Test
    fun zoomAndPageOptions() {
        runBlocking { app.pdfFiles.get(302, "Конспект лекций") { it.writeBytes(standInPdf()); ApiResult.Success(Unit) } }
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

    /** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
    private class HostRegistered : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
}
