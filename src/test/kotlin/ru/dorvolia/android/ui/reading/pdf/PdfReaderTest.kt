/*
 * Checks the PDF reader's view model and the app's PDF position store against the test backend:
 * opening a work's PDF, saving and reading back a position, and toggling a page bookmark. Loading
 * and saving finish asynchronously, so two tests poll with deadlines, and the loading helper turns
 * Robolectric's main looper while it waits. All position data is keyed by book 302 and owner
 * "guest".
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.data.reading.pdf.PdfRecord
import ru.dorvolia.android.testing.AppTestRunner

/** The PDF reader. */
@RunWith(AppTestRunner::class)
class PdfReaderTest {
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /**
     * Turns the main looper every 50 ms until loading ends or 20 seconds pass, then returns the
     * state as it stands, so a timeout surfaces as failed assertions rather than an exception.
     */
    private fun loaded(model: PdfReaderViewModel): PdfReaderState {
        val end = System.currentTimeMillis() + 20_000
        while (model.state.value.loading && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        return model.state.value
    }

    /**
     * A work's PDF is resolved through the backend (title, work, cover), its file comes through
     * the system download service and opens with its pages.
     */
    @Test
    fun workPdfIsResolvedThroughTheBackendAndOpens() {
        // load(302, 4) passes book 302 and work 4; the state must echo work 4 back as workId.
        val state = loaded(PdfReaderViewModel(app).also { it.load(302, 4) })
        assertEquals("Конспект лекций", state.title)
        assertEquals(4L, state.workId)
        // orEmpty makes a missing cover URL fail the endsWith check instead of throwing.
        assertTrue(state.coverUrl.orEmpty().endsWith("/files/img/work-4.png"))
        assertEquals(1, state.document?.pageCount)
    }

    /** A saved PDF position is read back for the book. */
    @Test
    fun positionIsSavedAndRestored() {
        // The call returns nothing to wait on, so the loop below polls the store for up to 10
        // seconds until page 3 appears.
        app.savePdfPosition(PdfRecord(302, PdfPosition(page = 3, zoom = 2f), PdfOptions(), totalPages = 5, owner = "guest"))
        val end = System.currentTimeMillis() + 10_000
        while (runBlocking { app.pdfPositions.load(302, "guest") }?.position?.page != 3 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(3, runBlocking { app.pdfPositions.load(302, "guest") }?.position?.page)
    }

    /** Toggling a page bookmark adds it, toggling again removes it. */
    @Test
    fun bookmarkToggles() = runBlocking {
        // The same call twice acts as a toggle: the first adds page 2, the second with identical
        // arguments removes it; first() reads the flow's current list.
        app.pdfPositions.toggleBookmark(302, PdfPosition(page = 2), "Конспект лекций", 4, owner = "guest")
        assertEquals(listOf(2), app.pdfPositions.bookmarks(302, "guest").first().map { it.page })
        app.pdfPositions.toggleBookmark(302, PdfPosition(page = 2), "Конспект лекций", 4, owner = "guest")
        assertTrue(app.pdfPositions.bookmarks(302, "guest").first().isEmpty())
    }
}
