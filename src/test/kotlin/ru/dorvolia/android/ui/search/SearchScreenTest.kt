/*
 * Drives SearchScreen, hosted in a bare ComponentActivity, against the app's search backend and
 * checks the app's search history store. registerHost must run before show, which launches a fresh
 * host activity and sets the themed content; search then types a query and waits for a known
 * result. Opened results are collected in opened, and history changes are awaited by
 * historyBecomes, which turns the main looper between reads.
 */
package ru.dorvolia.android.ui.search

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import org.junit.Assert.fail
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** Search: scope tabs against the stand-in's suggest, the history rules and opening a result. */
@RunWith(AppTestRunner::class)
class SearchScreenTest {
    /**
     * Launches no activity itself; show starts one through ActivityScenario and the rule finds its
     * composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Ids passed to the screen's second callback, in call order; empty at the start of each test,
     * as JUnit builds a new instance per test method.
     */
    private val opened = mutableListOf<Long>()

    @Before
    fun registerHost() {
        // The bare activity Compose tests host screens in, which the app's manifest does not list.
        val component = ComponentName(app, ComponentActivity::class.java)
        // The component plus a MAIN/LAUNCHER filter lets ActivityScenario resolve the host
        // activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun show(content: @Composable () -> Unit) {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { DorvoliaTheme { content() } } }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun search(query: String) {
        show { SearchScreen({}, { opened += it }, { _, _ -> }, { _, _, _ -> }) }
        compose.onNode(hasSetTextAction()).performTextInput(query)
        // This title is a result for the query every caller types, so reaching it means results
        // have arrived.
        compose.waitUntil(20_000) { shows("Беседы о молитве") }
    }

    @Test
    fun scopeTabsFilterTheResults() {
        search("молитв")
        assertEquals(true, shows("Иван Петров"))
        // Switching to the author scope must drop the work but keep the author.
        compose.onNodeWithText("Авторы").performClick()
        compose.waitUntil(20_000) { !shows("Беседы о молитве") && shows("Иван Петров") }
    }

    @Test
    fun openingAResultOpensTheWorkAndRemembersTheQuery() {
        search("молитв")
        compose.onNodeWithText("Беседы о молитве").performClick()
        compose.waitForIdle()
        // One click on the work reports its id 1, exactly once.
        assertEquals(listOf(1L), opened)
        historyBecomes { it.firstOrNull() == "молитв" }
    }

    // The store finishes its work on the main thread, so the test idles the looper while waiting.
    private fun historyBecomes(expected: (List<String>) -> Boolean) {
        // At most 200 rounds with 25 ms sleeps, about five seconds plus the idling.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (expected(app.searchHistory.queries.value)) return
            Thread.sleep(25)
        }
        fail("history: ${app.searchHistory.queries.value}")
    }

    @Test
    fun historyKeepsTenCleanedQueriesNewestFirst() {
        val store = app.searchHistory
        store.rememberQuery("  Беседы   о молитве ")
        store.rememberQuery("ab")
        // With the next line, the test expects only the last spelling to remain: the padded,
        // differently cased first query counts as the same query, and "ab" and the literal "null"
        // leave no entry.
        store.rememberQuery("null")
        store.rememberQuery("беседы о молитве")
        historyBecomes { it == listOf("беседы о молитве") }
        (1..10).forEach { store.rememberQuery("запрос $it") }
        // Ten newer queries push the first one out: the list holds ten, newest first.
        historyBecomes { it == (10 downTo 1).map { n -> "запрос $n" } }
        // A repeat differing only in case moves to the front with its new spelling, replacing the
        // old entry without growing the list.
        store.rememberQuery("ЗАПРОС 5")
        historyBecomes { it.first() == "ЗАПРОС 5" && it.size == 10 && it.none { q -> q == "запрос 5" } }
    }

    @Test
    fun aHistoryEntryRepeatsTheSearch() {
        app.searchHistory.rememberQuery("Беседы о молитве")
        historyBecomes { it == listOf("Беседы о молитве") }
        show { SearchScreen({}, { opened += it }, { _, _ -> }, { _, _, _ -> }) }
        // The history shows before any typing, so this title is now a history entry rather than a
        // result.
        compose.waitUntil(5_000) { shows("Беседы о молитве") }
        compose.onNodeWithText("Беседы о молитве").performClick()
        compose.waitUntil(20_000) { shows("Иван Петров") }
    }
}
