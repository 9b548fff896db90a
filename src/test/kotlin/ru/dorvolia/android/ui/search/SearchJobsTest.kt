package ru.dorvolia.android.ui.search

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** C1: a query's articles and fund results each under their own tab; "Ещё" pages on with a larger limit. */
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
}
