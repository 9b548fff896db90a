package ru.dorvolia.android.ui.content

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.content.PublicationCatalogApi
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The publication catalogue screen with its filter chips and paging against the stand-in. */
// A tall screen, so the list under the filter rails is laid out without scrolling.
@Config(qualifiers = "h1200dp")
@RunWith(AppTestRunner::class)
class CatalogueScreenTest {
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

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTagChipFiltersTheCatalogue() {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { DorvoliaTheme { PublicationCatalogScreen(PublicationKind.BLOG, null, {}) } }
        }
        compose.waitUntil(20_000) { shows("Как начать читать Евангелие") }
        compose.onNodeWithTag("text-link:molitva").performClick()
        compose.waitUntil(20_000) { shows("Тишина в большом городе") && !shows("Как начать читать Евангелие") }
        // The list is titled after the filter; tapping the selected chip again drops it.
        assertEquals(2, compose.onAllNodes(hasText("Молитва")).fetchSemanticsNodes().size)
        compose.onNodeWithTag("text-link:molitva").performClick()
        compose.waitUntil(20_000) { shows("Как начать читать Евангелие") && shows("Новые публикации") }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { DorvoliaTheme { PublicationCatalogScreen(PublicationKind.BIBLE, null, {}) } }
        }
        compose.waitUntil(20_000) { shows("Пролог Евангелия от Иоанна") }
        // The Bible catalogue holds 14 publications, more than a page of 12: the oldest comes second.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }
            shows("Псалом 1: заметка на полях")
        }
    }

    @Test
    fun aFailedPageLoadsAgainFromItsRetryButton() {
        // The page requests get no answer, as when the server is down, until the user retries.
        val down = AtomicBoolean(true)
        val api = PublicationCatalogApi(SafeApiClient(openConnection = { url ->
            (if (down.get() && !url.path.endsWith("/taxonomy")) URL("http://localhost:1/") else url).openConnection() as HttpURLConnection
        }))
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = PublicationCatalogViewModel(PublicationKind.BLOG, api) as T
        }
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            // The model that the screen looks up under its key.
            ViewModelProvider(it, factory)["publications:${PublicationKind.BLOG.api}:null", PublicationCatalogViewModel::class.java]
            it.setContent { DorvoliaTheme { PublicationCatalogScreen(PublicationKind.BLOG, null, {}) } }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Повторить")).fetchSemanticsNodes().isNotEmpty() }
        down.set(false)
        compose.onNode(hasText("Повторить")).performClick()
        compose.waitUntil(20_000) { shows("Как начать читать Евангелие") }
    }
}
