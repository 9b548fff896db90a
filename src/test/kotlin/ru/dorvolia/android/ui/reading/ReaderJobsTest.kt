package ru.dorvolia.android.ui.reading

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.Magnifier
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderPaceSample
import ru.dorvolia.android.data.reading.ReaderPaceStore
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.settings.ReaderScreenTimeout
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The FB2 reader: appearance and screen timeout, footnotes and images, highlights, saving the book on the device. */
@RunWith(AppTestRunner::class)
class ReaderJobsTest {
    val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRegistered()).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private lateinit var view: View

    private fun open() {
        compose.setContent { view = LocalView.current; DorvoliaTheme { BookReaderScreen(id = 301, onBack = {}) } }
        waitForText("внимания")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun showToolbar() {
        compose.onRoot().performTouchInput { click(center) }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Оглавление").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the settings store applies there). */
    private fun offMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        val end = System.currentTimeMillis() + 10_000
        while (!job.isCompleted && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        check(job.isCompleted) { "timed out" }
        runBlocking { job.await() }
    }

    private fun menu(item: String) {
        showToolbar()
        compose.onNodeWithContentDescription("Меню читалки").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The screen is kept on while reading and released after the chosen timeout. */
    @Test
    fun screenStaysOnForTheChosenTime() {
        offMain { app.settings.awaitLoaded(); app.settings.setBookScreenTimeout(ReaderScreenTimeout.TWO_MINUTES); app.settings.flush() }
        open()
        assertTrue(view.keepScreenOn)
        compose.mainClock.advanceTimeBy(121_000)
        compose.waitUntil(5_000) { !view.keepScreenOn }
    }

    /** The quick theme menu stores the chosen background. With reading info on, the time left in the chapter is shown. */
    @Test
    fun quickThemeIsStored() {
        runBlocking { app.readerPreferences.save(ReaderPreferences(showReadingInfo = true)); ReaderPaceStore(app).add(ReaderPaceSample(600, 600)) }
        open()
        waitForText("До конца главы: ≈")
        showToolbar()
        compose.onNodeWithContentDescription("Быстро сменить тему чтения").performClick()
        compose.onNodeWithText("Бумага").performClick()
        compose.waitForIdle()
        compose.waitUntil(20_000) { runBlocking { app.readerPreferences.read() }.background == "sepia" }
    }

    /** A footnote mark opens the note's text in a sheet. */
    @Test
    fun footnoteOpensInASheet() {
        open()
        compose.onAllNodesWithText("после молитвы", substring = true).onFirst().performFirstLinkClick()
        waitForText("опытные духовники")
        compose.onNodeWithText("Примечание").assertExists()
    }

    /** A page turn shows the book's illustration, which opens zoomed. */
    @Test
    fun illustrationOpensZoomed() {
        open()
        // A tap on the right third turns to the next page, where the illustration stands.
        compose.onRoot().performTouchInput { click(percentOffset(0.9f, 0.5f)) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Иллюстрация книги").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Иллюстрация книги").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("image-viewer")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The menu starts the download service (the system starts it), which pins the book; the reader then shows it as saved. */
    @Test
    fun bookIsSavedOnTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        menu("Скачать книгу для чтения без сети")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); app.readerDownloads.state.value[301]?.complete == true }
        assertTrue(runBlocking { app.readerStore.isPinned(301) })
        compose.onNodeWithContentDescription("Меню читалки").performClick()
        compose.onNodeWithText("Удалить скачанную книгу").assertExists()
    }

    /**
     * A word chosen in the text is highlighted from the selection menu: stored as a coloured quote,
     * "Сохранено" shown, marked on the page and listed among the book's quotes.
     */
    @Test
    @Config(shadows = [NoMagnifier::class])
    fun highlightFromTheSelectionMenu() {
        open()
        compose.onNodeWithText("Прежде чем говорить", substring = true).performTouchInput { longClick(centerLeft + Offset(30f, 0f)) }
        waitForText("Выделить и добавить заметку")
        compose.onNodeWithText("Выделить и добавить заметку").performClick()
        // The save ends on the main looper, which Robolectric turns only when told.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Сохранено" }
        val quote = runBlocking { app.readerAnnotations.page(ReaderAnnotationKind.QUOTE, 301) }.single()
        assertEquals("Молитва" to "yellow", quote.text to quote.colorKey)
        compose.waitUntil(10_000) { compose.onAllNodes(hasAnyAncestor(hasTestTag("reader-piece:1:0")) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        showToolbar()
        compose.onNodeWithContentDescription("Закладки и цитаты этой книги").performClick()
        compose.onNodeWithText("Цитаты · 1").assertExists()
        compose.onAllNodesWithText("Молитва").assertCountEquals(1)
    }

    /** The platform magnifier of text selection has no surface under Robolectric. */
    @Implements(Magnifier::class)
    class NoMagnifier {
        @Implementation protected fun show(x: Float, y: Float, sourceX: Float, sourceY: Float) = Unit
        @Implementation protected fun dismiss() = Unit
        @Implementation protected fun update() = Unit
    }

    /** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
    private class HostRegistered : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
}
