/*
 * Tests the media catalogue against the test backend in two ways. Most tests drive
 * MediaCatalogViewModel directly and poll its state with await, which turns the main looper. The
 * rest set MediaCatalogScreen into a ComponentActivity and wait on the compose tree. The RuleChain
 * registers ComponentActivity with the shadow package manager before the compose rule starts it.
 * One test puts its own view model into the activity's ViewModelProvider before showing the
 * screen; its API's connection to the author's page blocks on a latch.
 */
package ru.dorvolia.android.ui.media

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import ru.dorvolia.android.data.library.LibraryShelf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The media catalogue on the real application against the backend stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class MediaCatalogTest {
    /**
     * A getter, so every use reads the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Must happen before base.evaluate, which is where the compose rule launches the
                // activity.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * A view model with the app's continue store and its other parameters at their defaults; it is
     * not attached to any screen.
     */
    private fun model() = MediaCatalogViewModel(continueStore = app.mediaContinue)

    /** Runs the main looper until [done] holds: the view model's jobs resume there after their HTTP calls. */
    private fun await(done: () -> Boolean) {
        // Deadline 20 s of wall-clock time from the first check.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun titles(model: MediaCatalogViewModel) = model.state.value.items.map { it.title }

    /**
     * A null authorId gives the catalogue overview; a value opens that author's page, as the
     * author tests use it.
     */
    private fun show(authorId: Long? = null) = compose.setContent {
        DorvoliaTheme {
            MediaCatalogScreen(
                onHome = {}, onFund = {}, onMine = {}, onProfile = {}, onBible = {}, onSearch = {}, onOpenWork = {},
                onWorkAction = { _, _ -> }, onReadWork = {}, hasQueuedPlayback = false, authorId = authorId, onOpenCategory = {},
            )
        }
    }

    @Test
    fun overviewShowsTheRailsOfWorks() {
        show()
        // Waits for the first rail's heading, then checks the second heading and a work title at
        // once.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Популярное").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Рекомендуем").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Беседы о молитве", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun clearingContinueStoresTheTimeForTheOwner() {
        val model = model()
        // clearContinue stamps continueClearedBefore in the state straight away, so a positive
        // value shows it was set.
        model.clearContinue()
        val cleared = model.state.value.continueClearedBefore
        assertTrue(cleared > 0)
        // The store then holds that same value under guest once the write finishes on the main
        // looper.
        await { app.mediaContinue.state.value["guest"] == cleared }
    }

    @Test
    fun categoryPageShowsItsWorksAndChildren() {
        val model = model()
        model.selectView(MediaView.CATEGORIES)
        await { model.state.value.categories.isNotEmpty() }
        // first with a predicate throws if no category has that title.
        model.openCategory(model.state.value.categories.first { it.title == "Лекции" })
        await { model.state.value.items.isNotEmpty() }
        // The category's children, in the order the backend lists them.
        assertEquals(listOf("Богословие", "История"), model.state.value.childCategories.map { it.title })
        assertTrue("Беседы о молитве" in titles(model))
    }

    @Test
    fun browseFiltersByMaterialAndSorts() {
        val model = model()
        model.selectView(MediaView.AUDIO)
        await { model.state.value.items.isNotEmpty() }
        // Waiting for pageLoading to be false with the material set keeps the check from reading
        // the previous page's items.
        model.selectMaterial("music")
        await { !model.state.value.pageLoading && model.state.value.material == "music" }
        assertEquals(listOf("Песнопения Великого поста"), titles(model))
        // Back to all materials, sorted by title; the check is that titles come in ascending
        // String order.
        model.selectMaterial("all")
        model.selectSort(ru.dorvolia.android.data.media.MediaSort.TITLE)
        await { !model.state.value.pageLoading && model.state.value.items.isNotEmpty() }
        assertEquals(titles(model).sorted(), titles(model))
    }

    @Test
    fun authorPageShowsTheAuthorsWorks() {
        val model = model()
        model.selectView(MediaView.AUTHORS)
        await { model.state.value.authors.isNotEmpty() }
        // The author is picked by name from the loaded list.
        model.openAuthor(model.state.value.authors.first { it.name == "Мария Соколова" })
        await { !model.state.value.pageLoading && model.state.value.items.isNotEmpty() }
        assertTrue("Песнопения Великого поста" in titles(model))
    }

    @Test
    fun authorPageFavouriteSavesTheAuthor() {
        show(authorId = 2)
        // The author's heading shows once the page loads; its button works once the shelf is read.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Добавить автора в избранное") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Добавить автора в избранное").performClick()
        // The button's description changes to the remove form once the author is saved.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Убрать автора из избранного").fetchSemanticsNodes().isNotEmpty() }
        // The store holds author 2 on the favourite authors shelf under guest.
        assertTrue(runBlocking { app.libraryStore.contains("guest", LibraryShelf.FAVORITE_AUTHORS, "2") })
    }

    @Test
    fun authorPagePlaceholderStandsInUntilTheAuthorLoads() {
        // The screen's view model, as its own factory makes it, but the stand-in's answer for the
        // author is held until the test lets it through.
        val held = CountDownLatch(1)
        // Every connection goes through this opener; only paths containing the author 2 route wait
        // on the latch, and the rest open at once.
        val api = MediaCatalogApi(SafeApiClient(openConnection = { url ->
            if ("/media/authors/2" in url.path) held.await(20, TimeUnit.SECONDS)
            url.openConnection() as HttpURLConnection
        }))
        // Created in the activity's store before show, so the screen's lookup of the same class
        // finds this instance.
        ViewModelProvider(compose.activity, viewModelFactory { initializer { MediaCatalogViewModel(api, app.mediaContinue) } })[MediaCatalogViewModel::class.java]
        show(authorId = 2)
        // The author's placeholder above the grid's.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Загрузка содержимого").fetchSemanticsNodes().size == 2 }
        // The favourite button is absent while the author has not loaded.
        assertTrue(compose.onAllNodesWithContentDescription("Добавить автора в избранное").fetchSemanticsNodes().isEmpty())
        // Lets the held author request through.
        held.countDown()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Песнопения Великого поста", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // After loading, no placeholder remains.
        compose.onAllNodesWithContentDescription("Загрузка содержимого").assertCountEquals(0)
    }

    @Test
    fun topicDetailCarriesItsWorks() {
        val model = model()
        model.selectView(MediaView.TOPICS)
        await { model.state.value.topics.isNotEmpty() }
        model.openTopic(model.state.value.topics.first { it.title == "Пост" })
        // topicDetail stays null until the topic's detail has loaded.
        await { model.state.value.topicDetail != null }
        assertTrue(model.state.value.topicDetail!!.works.any { it.title == "Песнопения Великого поста" })
    }

    @Test
    fun siteLinksOpenTheMatchingView() {
        val model = model()
        // The catalogue path of this site route selects the category with id 12.
        model.openSiteRoute("https://portal.example/catalog/istoriya/")
        await { model.state.value.categoryId == 12L }
        // The music path selects the audio view with the music material.
        model.openSiteRoute("https://portal.example/music/")
        await { model.state.value.view == MediaView.AUDIO && model.state.value.material == "music" }
    }

    @Test
    fun fundPromotionsListCampaignsThatTakeDonations() {
        val model = model()
        // Binding auth with its current owner generation starts loading fund promotions.
        model.bindAuth(app.auth, app.auth.state.value.ownerGeneration)
        await { model.state.value.fundPromotions.isNotEmpty() }
        // Every listed promotion can take donations.
        assertTrue(model.state.value.fundPromotions.all { it.canDonate })
    }
}
