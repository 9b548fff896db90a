/*
 * Renders article and static-page screens inside a bare ComponentActivity, and also tests the
 * article position store on its own. registerHost runs before each test so that ActivityScenario
 * can launch that activity. show then sets Compose content inside the app theme. Screens load
 * their text asynchronously, so the tests wait with compose.waitUntil for up to 20 seconds before
 * asserting.
 */
package ru.dorvolia.android.ui.content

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
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** Articles, static pages and publication catalogues against the stand-in. */
@RunWith(AppTestRunner::class)
class ContentScreensTest {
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

    private fun show(content: @Composable () -> Unit) {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { DorvoliaTheme { content() } } }
    }

    /**
     * The search uses the unmerged semantics tree with substring matching. That way text inside a
     * node whose semantics are merged into a parent still counts.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun readsAnArticle() {
        show { ArticleScreen("https://dorvolia.ru/bible/prolog-ioanna/", {}) }
        compose.waitUntil(20_000) { shows("начинается не с рождения") }
        assertEquals(true, shows("Пролог Евангелия от Иоанна"))
    }

    @Test
    fun articlePositionIsKeptUnderTheNormalizedAddress() {
        val store = app.articlePositions
        runBlocking {
            // The three saves and the load use different forms of the same address: with www and
            // without, with a scheme and without, with a trailing slash and without. The load only
            // finds the first save if all of them normalize to one key.
            store.save("https://www.dorvolia.ru/blog/kak-chitat-evangelie/", ArticlePosition(3, 40, 2_000, 0.5f))
            // An older position does not replace a newer one.
            store.save("/blog/kak-chitat-evangelie", ArticlePosition(1, 0, 1_000, 0.1f))
            assertEquals(ArticlePosition(3, 40, 2_000, 0.5f), store.load("http://dorvolia.ru/blog/kak-chitat-evangelie"))
        }
    }

    // The article reopens at the saved item, past its opening paragraph.
    @Test
    fun articleReopensAtTheSavedPosition() {
        // The position is saved before the screen is shown, so the screen's first restore can find
        // it.
        runBlocking { app.articlePositions.save("https://dorvolia.ru/blog/kak-chitat-evangelie/", ArticlePosition(6, 0, 1_000)) }
        show { ArticleScreen("https://dorvolia.ru/blog/kak-chitat-evangelie/", {}) }
        compose.waitUntil(20_000) { shows("Через месяц вы удивитесь") }
        // The opening paragraph counts as scrolled past when no placed node with that text has its
        // bottom edge below the top of the root.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Многие открывают", substring = true)).fetchSemanticsNodes()
                .none { it.layoutInfo.isPlaced && it.boundsInRoot.bottom > 0f }
        }
    }

    @Test
    fun staticPageOpensInASheet() {
        show { StaticPageSheet("https://dorvolia.ru/about/", {}) }
        compose.waitUntil(20_000) { shows("Медиатека, Библия и фонд помощи") }
    }
}
