/*
 * Drives the annotations hub on the real application: a bookmark annotation is written straight
 * into the app's annotation store, then one composition shows the hub list and swaps to the
 * per-book screen once a book is picked. The rule chain registers the Compose host activity before
 * the compose rule starts it. Values captured by the screens' callbacks show which book id and
 * which annotation each screen hands back.
 */
package ru.dorvolia.android.ui.reading

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The annotations hub on the real application. */
@RunWith(AppTestRunner::class)
class ReaderAnnotationsScreenTest {
    val compose = createComposeRule()
    /**
     * The outer rule runs first, so the host activity is added to the package manager before the
     * compose rule launches it; the other order would launch an activity that the package manager
     * does not list.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostActivityRegistered()).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /**
     * Polls the semantics tree for up to 20 seconds for any node containing text as a substring,
     * because both screens fill in from stores asynchronously.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A book with a note is listed; its note opens the reader at that note. */
    @Test
    fun listsBooksWithNotesAndOpensANote() {
        val at = 1_700_000_000_000
        // A BOOKMARK for book 301 with id "n1"; its title and "Беседа вторая" are the texts the
        // test later finds and taps, and "n1" is what the callback must return.
        val note = ReaderAnnotation("n1", ReaderAnnotationKind.BOOKMARK, 301, 1, "Беседы о молитве (текст)", null, "Беседа вторая",
            ReaderProgress(301, "v1", "ch2", 1, 3, 0f, 0, 0f, "", at), "Готовые молитвы дают язык", at)
        // Saved under the store's own owner key, so the hub, which reads the same store, lists it.
        runBlocking { app.readerAnnotations.save(app.readerAnnotations.ownerKey, note) }
        // Compose state, so setting it from onOpenBook recomposes and switches screens; opened is
        // a plain var because only the test reads it.
        var openedBook by mutableStateOf<Long?>(null)
        var opened: ReaderAnnotation? = null
        compose.setContent {
            DorvoliaTheme {
                if (openedBook == null) ReaderAnnotationsScreen(onBack = {}, onOpenBook = { openedBook = it })
                else ReaderAnnotationBookScreen(openedBook!!, onBack = {}, onOpenAnnotation = { opened = it })
            }
        }
        waitForText("Беседы о молитве (текст)")
        // onFirst because a substring match can hit more than one node with the book title.
        compose.onAllNodesWithText("Беседы о молитве (текст)", substring = true).onFirst().performClick()
        compose.waitUntil(10_000) { openedBook != null }
        assertEquals(301L, openedBook)
        waitForText("Беседа вторая")
        // Tapping the note's entry must call onOpenAnnotation with the annotation saved above.
        compose.onAllNodesWithText("Беседа вторая").onFirst().performClick()
        compose.waitUntil(10_000) { opened != null }
        assertEquals("n1", opened?.id)
    }
}

/** Registers the host activity of createComposeRule, which the app's manifest does not declare. */
private class HostActivityRegistered : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
