package ru.dorvolia.android.ui.search

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** A query's articles and fund results each under their own tab; "Ещё" pages on with a larger limit. Each kind of result opens. */
@RunWith(AppTestRunner::class)
class SearchJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Before
    fun registerHost() {
        // The bare activity Compose tests host screens in, which the app's manifest does not list.
        val component = ComponentName(app, ComponentActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The tab row scrolls: the later tabs lie past the narrow test screen's edge.
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()

    private fun search(query: String) {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { DorvoliaTheme { SearchScreen({}, {}, { _, _ -> }, { _, _, _ -> }) } }
        }
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    @Test
    fun articlesAndFundResultsShowUnderTheirTabs() {
        search("пер")
        compose.waitUntil(20_000) { shows("История Церкви") }
        tab("Статьи")
        compose.waitUntil(20_000) { shows("Утро: короткая заметка") && !shows("История Церкви") && !shows("Маше нужна операция") }
        tab("Фонд")
        compose.waitUntil(20_000) { shows("Маше нужна операция на сердце") && shows("Собрали больше половины на операцию для Маши") && !shows("Утро: короткая заметка") }
    }

    // "лекц" matches 33 results: the first 25 are lectures; the category "Лекции" comes only with the next limit (50).
    @Test
    fun moreAsksTheNextLimitAndShowsResultsBeyondTheFirstPage() {
        search("лекц")
        compose.waitUntil(20_000) { shows("Лекция 1. Апостольский век") && shows("Показаны лучшие совпадения") }
        assertFalse(shows("Лекции"))
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Ещё"))
        compose.onNodeWithText("Ещё").performClick()
        compose.waitUntil(20_000) { !shows("Показаны лучшие совпадения") }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Лекции"))
    }

    // Through MainActivity's own wiring: an author and a category open their media routes; an
    // article goes to the browser, as its site path (split on a blanked literal) has no in-app
    // route; a file is requested and plays.
    @Test
    fun eachKindOfResultOpensItsDestination() {
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE), browser)
        // The player's service is bound as TestBackend does, and destroyed after, so its media session
        // does not outlive the test.
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, bind).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(bind))
        try { ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(4_000)
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Поиск по Преданию")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Поиск по Преданию")).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("мол")
            compose.waitUntil(20_000) { shows("Иван Петров") }
            result(hasText("Утро: короткая заметка"))
            assertEquals("https://portal.example/blog/zametki-1/", shadowOf(app).nextStartedActivity?.dataString)
            result(hasText("Иван Петров"), "search-authors")
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Добавить автора в избранное")).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(20_000) { shows("Богословие") }
            result(hasText("Богословие"), "search-categories")
            // The category page shows its path in the catalogue, which the search results lack.
            compose.waitUntil(20_000) { shows("Лекции") }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(20_000) { shows("Иван Петров") }
            result(hasText("Слушать файл"), "search-file:audio:102")
            awaitMain { app.playback.state.value.current?.fileId == 102L }
        } } finally { service.destroy() }
    }

    private fun result(matcher: SemanticsMatcher, within: String? = null) {
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(if (within == null) matcher else hasTestTag(within))
        compose.onNode(if (within == null) matcher else matcher and hasAnyAncestor(hasTestTag(within))).performClick()
    }

    // The player's request finishes on the main looper, which compose's waits do not turn.
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
