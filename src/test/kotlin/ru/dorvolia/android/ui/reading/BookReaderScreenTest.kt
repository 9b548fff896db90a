package ru.dorvolia.android.ui.reading

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The FB2 reader on the real application against the backend stand-in. */
@RunWith(AppTestRunner::class)
class BookReaderScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered()).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val owner get() = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
    private val shown = mutableStateOf(true)

    private fun open(id: Long = 301) {
        compose.setContent { DorvoliaTheme { if (shown.value) BookReaderScreen(id = id, onBack = {}) } }
        waitForText("внимания")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The reading progress bar's value (0 at the start of the book). */
    private fun readProgress() = compose.onAllNodes(hasTestTag("reader-progress"), useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo)?.current ?: -1f

    private fun inSheet(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** A tap in the middle of the page shows the toolbar. */
    private fun showToolbar() {
        compose.onRoot().performTouchInput { click(center) }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Оглавление").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun toChapter(title: String) {
        showToolbar()
        compose.onNodeWithContentDescription("Оглавление").performClick()
        inSheet(title).performClick()
    }

    /** The reader downloads the book document from the backend and shows its text. */
    @Test
    fun opensAndShowsTheBook() {
        open()
        compose.onNodeWithText("Беседа первая. Зачем молиться", substring = true).assertExists()
    }

    /** An unknown book shows the server's error with a retry. */
    @Test
    fun unknownBookShowsErrorAndRetry() {
        compose.setContent { DorvoliaTheme { BookReaderScreen(id = 999, onBack = {}) } }
        waitForText("Повторить")
        compose.onNodeWithText("Книга недоступна для чтения в приложении.").assertExists()
    }

    /** Contents jump to a chapter; the position is saved and the book reopens there. */
    @Test
    fun contentsJumpAndPositionRestored() {
        open()
        toChapter("Вместо заключения")
        compose.waitUntil(10_000) { runBlocking { app.reader.progress(owner, 301) }?.chapterIndex == 2 }
        shown.value = false
        compose.waitForIdle()
        shown.value = true
        waitForText("Молитва — не обязанность")
        compose.waitUntil(10_000) { readProgress() > 0.6f }
    }

    /** When the app goes to the background, the place opened is saved at once. */
    @Test
    fun theOpenedPlaceIsSavedWhenTheAppStops() {
        open()
        assertNull(runBlocking { app.reader.progress(owner, 301) })
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(10_000) { runBlocking { app.reader.progress(owner, 301) } != null }
    }

    /** Search in the book lists the hit and jumps to it (the place left goes into the return history). */
    @Test
    fun searchFindsAndJumps() {
        open()
        showToolbar()
        compose.onNodeWithContentDescription("Поиск по книге").performClick()
        compose.onNodeWithText("Слово или фраза").performTextInput("благодарны")
        compose.waitUntil(10_000) { has("Совпадений: 1") }
        inSheet("1").performClick()
        compose.waitUntil(10_000) { !has("Слово или фраза") }
        showToolbar()
        compose.onNodeWithText("Вернуться назад").assertExists()
    }

    /** The toolbar's bookmark is stored as a bookmark annotation of the book. */
    @Test
    fun bookmarkIsSaved() {
        open()
        showToolbar()
        compose.onNodeWithContentDescription("Добавить закладку").performClick()
        compose.waitUntil(10_000) { runBlocking { app.readerAnnotations.totals(301) }.bookmarks == 1 }
    }

    /** The settings sheet switches to scrolling reading and the choice is stored. */
    @Test
    fun settingsSwitchToScrolling() {
        open()
        showToolbar()
        compose.onNodeWithContentDescription("Настройки чтения").performClick()
        compose.onNodeWithText("Постраничное чтение").assertExists()
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) {
            compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().first()
                .config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) == androidx.compose.ui.state.ToggleableState.Off
        }
        assertFalse(runBlocking { app.readerPreferences.read() }.paged)
    }

    /** A book saved on the device is shown as saved and can be removed from the menu. */
    @Test
    fun savedBookCanBeRemoved() {
        runBlocking { app.reader.saveOffline(301) }
        open()
        assertEquals(true, runBlocking { app.readerStore.isPinned(301) })
        showToolbar()
        compose.onNodeWithContentDescription("Меню читалки").performClick()
        compose.onNodeWithText("Удалить скачанную книгу").performClick()
        compose.waitUntil(10_000) { !runBlocking { app.readerStore.isPinned(301) } }
    }
}

/** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
private class ComponentActivityRegistered : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
