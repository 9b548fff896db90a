/*
 * Composes the notes screen of book 301 over the app's real annotation store and edits one seeded
 * note per test. show saves the notes first and then composes, so the screen finds them on its
 * first load. Each step clicks through the UI, then waits on the store itself, so a passing test
 * proves the change reached storage and not just the screen. HostRegistered sits outside the
 * compose rule in the chain because the rule's host activity must be registered before the rule
 * starts it.
 */
package ru.dorvolia.android.ui.notes

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.reading.ReaderAnnotationBookScreen
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The notes of one book: a note's comment is edited and the note deleted. */
@RunWith(AppTestRunner::class)
class NotesJobsTest {
    val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRegistered()).around(compose)
    /**
     * A getter, so the application context is looked up on each access rather than captured when
     * the test object is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val notes get() = app.readerAnnotations

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Every note belongs to book 301, the book the screen shows, and uses one fixed timestamp for
     * both progress and creation. Only the id and kind vary between tests.
     */
    private fun note(id: String, kind: ReaderAnnotationKind): ReaderAnnotation {
        val at = 1_700_000_000_000
        return ReaderAnnotation(id, kind, 301, 1, "Беседы о молитве (текст)", null, "Беседа вторая",
            ReaderProgress(301, "v1", "ch2", 1, 3, 0f, 0, 0f, "", at), "Готовые молитвы дают язык", at)
    }

    private fun show(vararg entries: ReaderAnnotation) {
        // Saved under the store's own ownerKey and finished before setContent.
        runBlocking { entries.forEach { notes.save(notes.ownerKey, it) } }
        compose.setContent { DorvoliaTheme { ReaderAnnotationBookScreen(301, onBack = {}, onOpenAnnotation = {}) } }
    }

    /** A bookmark gets a comment, then is deleted after confirmation. */
    @Test
    fun bookmarkCommentIsEditedAndDeleted() {
        show(note("n1", ReaderAnnotationKind.BOOKMARK))
        waitForText("Добавить комментарий")
        compose.onNodeWithText("Добавить комментарий").performClick()
        // onNode expects a single match, so the dialog must have exactly one editable text field.
        compose.onNode(hasSetTextAction()).performTextInput("Перечитать вечером")
        compose.onNodeWithText("Сохранить").performClick()
        // Reads the store directly. A null note from get makes the comparison false, so the wait
        // keeps polling.
        compose.waitUntil(10_000) { runBlocking { notes.get("n1") }?.note == "Перечитать вечером" }
        // The button label changes once a comment exists, which shows the screen reloaded the
        // saved note.
        waitForText("Изменить комментарий")
        compose.onNodeWithContentDescription("Удалить запись").performClick()
        // The first click only opens a confirmation; deletion happens on this second click.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { runBlocking { notes.get("n1") } == null }
        // This empty-state text is the bookmarks text, so the screen has stayed on the bookmarks
        // tab.
        waitForText("В этой книге пока нет закладок.")
    }

    /** A quote's note and colour are edited together; a book with only quotes opens on the quotes tab. */
    @Test
    fun quoteNoteAndColourAreEdited() {
        show(note("q1", ReaderAnnotationKind.QUOTE))
        waitForText("Добавить заметку · цвет")
        compose.onNodeWithText("Добавить заметку · цвет").performClick()
        // Choosing this colour chip should store the colorKey "blue" that the wait below checks.
        compose.onNodeWithText("Голубой").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Важно")
        compose.onNodeWithText("Сохранить").performClick()
        // let returns null when the note is missing, so comparing with true treats that case as
        // not done yet.
        compose.waitUntil(10_000) { runBlocking { notes.get("q1") }?.let { it.note == "Важно" && it.colorKey == "blue" } == true }
    }

    /** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
    private class HostRegistered : ExternalResource() {
        /**
         * Runs before the compose rule launches its activity, because the chain puts this resource
         * outside it.
         */
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
}
