/*
 * Drives the real HomeScreen and CalendarDayScreen in Compose under Robolectric and checks what
 * the user can do from them: the offline library, retry after a failed load, feed and media
 * paging, the fund strip and its news, hero and topic links, the calendar card and reloading when
 * the network returns. home() composes the screen with callbacks that append to calls, and tests
 * compare that list with the expected order of clicks. await pumps the main looper between checks,
 * and scrollTo and shown only accept nodes that are laid out. Failures are made by pointing
 * SafeApiClient's connections at an origin where nothing answers, and Answer swaps in a changed
 * response body.
 */
package ru.dorvolia.android.ui.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.motion.AppMotionPolicy
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** Home jobs, retry on connection among them, on the real screens against the backend stand-in. */
@RunWith(AppTestRunner::class)
class HomeJobsTest {
    private val compose = createComposeRule()
    /**
     * The outer rule runs first, so ComponentActivity is known to the package manager by the time
     * the compose rule launches it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(registerHostActivity()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Callback log in the order the callbacks fired; tests assert on the whole list, so any extra
     * callback fails them.
     */
    private val calls = mutableListOf<String>()

    /**
     * nativeNavigator is set on the SiteLinks object by opened() and by the fund news test;
     * clearing it keeps one test's handler from catching another test's links.
     */
    @After fun reset() { SiteLinks.nativeNavigator = null }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        // Decorative motion is off so the hero carousel does not keep animating and the waits
        // below can settle.
        DorvoliaTheme { CompositionLocalProvider(LocalAppMotionPolicy provides AppMotionPolicy(decorative = false), content = content) }
    }

    /**
     * Callbacks whose calls no test checks are left as no-ops. The default view model talks to the
     * app's default backend, and the model is returned so a caller can chain awaitLoaded().
     */
    private fun home(vm: HomeViewModel = HomeViewModel()): HomeViewModel {
        show {
            HomeScreen(
                onOpenProfile = {}, onOpenWork = { calls += "work:$it" }, onOpenSearch = {}, hasQueuedPlayback = false,
                onOpenMine = {}, onDownloads = { calls += "downloads" }, onDonate = {}, onBible = { calls += "bible" },
                onSettings = {}, onOpenFund = { calls += "fund:$it" }, onNotifications = {}, onOpenSubscriptions = { calls += "subscriptions" },
                onWorkAction = { id, action -> calls += "$action:$id" }, onReadWorkAction = { calls += "read:$it" },
                onRadioWorkAction = { _, _ -> }, homeViewModel = vm,
            )
        }
        return vm
    }

    /**
     * Each poll advances the Robolectric main looper by 100 ms, so work posted to the main thread
     * runs between checks; waitUntil throws once 20 s pass without the condition holding.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * Counts the matches without asserting, so an empty result gives false instead of an error;
     * unmerged reaches text that sits inside a merged parent node.
     */
    private fun exists(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the same model through apply, so home().awaitLoaded() gives the model whose blocks
     * and first feed page have both finished loading.
     */
    private fun HomeViewModel.awaitLoaded() = apply {
        await { state.value.connection == HomeConnection.ONLINE && !state.value.blocksLoading && !state.value.feedLoading }
    }

    // Lazy lists keep prefetched items composed but unplaced (zero bounds); only placed nodes count.
    private val placed = SemanticsMatcher("placed") { !it.boundsInRoot.isEmpty }

    /**
     * Scrolls the first node that offers scroll-to-node until a placed match is reached. Searching
     * only placed nodes keeps the scroll from stopping at a prefetched item that has no bounds.
     */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher and placed)
        return shown(matcher)
    }

    /**
     * Picks the first match that is laid out without scrolling, for nodes that are already on
     * screen.
     */
    private fun shown(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.onAllNodes(matcher and placed, unmerged).onFirst()

    /** Registers a browser; site links then open in the app (via [SiteLinks]) or in it. */
    private fun opened(): () -> String? {
        // Holds the destinations routed inside the app, oldest first.
        val inApp = mutableListOf<SiteDestination>()
        SiteLinks.nativeNavigator = { inApp += it }
        // A browsable VIEW handler is added so that a link left to the browser resolves to an
        // activity and shows up as a started intent.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE), browser,
        )
        // Each call consumes one result: the oldest in-app destination if there is one, otherwise
        // the data of the next started activity, or null if the link went nowhere.
        return { inApp.removeFirstOrNull()?.toString() ?: shadowOf(app).nextStartedActivity?.dataString }
    }

    private fun scrollToEnd() {
        // Scrolls by 1e6 pixels, well past any content, so the list stops at its end and the
        // feed's next page is asked for.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }
    }

    @Test
    fun withoutNetworkHomeShowsTheOfflineLibrary() {
        // A null active network makes the device look offline; refresh() is called so app.network
        // takes in the change before home is composed.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.network.refresh()
        // Nothing answers on this origin, so any request that is sent fails.
        val vm = home(HomeViewModel(HomeApi(SafeApiClient(origin = "http://localhost:1"))))
        await { vm.state.value.connection == HomeConnection.OFFLINE }
        compose.onNodeWithText("Нет подключения к сети").assertExists()
        compose.onNodeWithText("Библия оффлайн").performClick()
        compose.onNodeWithText("Мои загрузки").performClick()
        // The offline screen's two shortcuts fire their callbacks in the order they were clicked.
        assertEquals(listOf("bible", "downloads"), calls)
    }

    @Test
    fun retryOnTheConnectionScreenLoadsHomeOnceTheBackendAnswers() {
        // Read on every connection, so flipping it lets the next requests through without
        // rebuilding the client.
        var down = true
        // While down, each request keeps its path and query (url.file) but goes to an origin that
        // refuses it.
        val client = SafeApiClient(openConnection = { url ->
            URL(if (down) "http://localhost:1${url.file}" else url.toString()).openConnection() as HttpURLConnection
        })
        val vm = home(HomeViewModel(HomeApi(client)))
        // Whichever failure state the load ends in, it must be one that offers retry.
        await { shouldRetryHome(vm.state.value.connection) }
        // Flipped before the click, so the retried load is the first one to reach the backend.
        down = false
        compose.onNodeWithText("Повторить попытку").performClick()
        vm.awaitLoaded()
        scrollTo(hasText("Медиатека")).assertExists()
    }

    @Test
    fun scrollingToTheFeedEndLoadsTheNextPage() {
        val vm = home().awaitLoaded()
        // The first page holds 12 items.
        assertEquals(12, vm.state.value.feed.size)
        scrollToEnd()
        // Exactly one more page of 12 arrives, and its first item, at index 12, is checked below.
        await { vm.state.value.feed.size == 24 && !vm.state.value.feedLoading }
        assertEquals("media:4", vm.state.value.feed[12].id)
    }

    @Test
    fun mediaMoreShowsTheWorksNotYetShown() {
        val vm = home().awaitLoaded()
        scrollTo(hasText("Ещё")).performClick()
        // The button disappearing after the load shows that the section has nothing more to show.
        await { vm.state.value.publications[HomePublicationSection.Media]?.loading == false && !exists(hasText("Ещё")) }
        val ids = vm.state.value.publications[HomePublicationSection.Media]!!.items.map { it.id }
        // Sorted, because only the set counts: six media works in all, with none missing or
        // repeated.
        assertEquals((1..6).map { "media:$it" }, ids.sorted())
    }

    @Test
    fun mailingsCardOpensTheSubscriptions() {
        home().awaitLoaded()
        scrollTo(hasText("Настроить подписку")).performClick()
        assertEquals(listOf("subscriptions"), calls)
    }

    @Test
    fun fundStripDonateOpensTheDonationSheet() {
        val vm = home().awaitLoaded()
        // The fund strip loads on its own, after the blocks.
        await { vm.state.value.fundLoaded }
        // Scrolling to the strip first brings its rail into composition before it is searched.
        scrollTo(hasText("историй помощи", substring = true))
        // The fund rail's tag carries the sort and revision: "home-rail:(Default, 1)".
        val inFundRail = hasAnyAncestor(SemanticsMatcher("in the fund rail") {
            // Nodes without a tag read as "" and so never match.
            it.config.getOrElse(SemanticsProperties.TestTag) { "" }.startsWith("home-rail:(")
        })
        // The donate text can appear elsewhere on home, so the match is limited to nodes inside
        // the fund rail.
        scrollTo(hasText("Помочь") and inFundRail).performClick()
        // The sheet's amount text can sit inside a merged node, so the unmerged tree is searched.
        await { exists(hasText("Сумма помощи", substring = true), unmerged = true) }
    }

    @Test
    fun fundNewsShowsAsItsCardAndOpensTheArticle() {
        val opened = mutableListOf<String?>()
        // Non-article destinations are recorded as null and filtered out below.
        SiteLinks.nativeNavigator = { opened += (it as? SiteDestination.Article)?.url }
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        // Same browser registration as opened(), so a link without an in-app route still appears
        // as a started activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE), browser,
        )
        home().awaitLoaded()
        scrollTo(hasTestTag("fund-news:fond:4"))
            .assert(hasText("Собрали больше половины на операцию для Маши"))
            .performClick()
        // The article opens in the app, or in the browser when the link has no in-app route.
        opened += shadowOf(app).nextStartedActivity?.dataString
        // single() after dropping nulls requires exactly one opening, in the app or in the
        // browser, and never both.
        assertEquals("https://portal.example/fond/blago/blog/post/4/", opened.filterNotNull().single())
    }

    @Test
    fun calendarDayScreenStepsToThePreviousAndNextDay() {
        // The model is passed in so its date and loading flag can be awaited directly.
        val model = HomeCalendarViewModel()
        val today = LocalDate.now()
        show { CalendarDayScreen(date = today, onBack = {}, hasPlayer = false, model = model) }
        // A day counts as shown once the model holds that date, has stopped loading, and the
        // number under the calendar-date tag is that day of the month.
        fun awaitDay(date: LocalDate) {
            await { model.state.value.day?.date == date.toString() && !model.state.value.loading }
            compose.onNode(hasParent(hasTestTag("calendar-date")), useUnmergedTree = true).assert(hasText(date.dayOfMonth.toString()))
        }
        awaitDay(today)
        compose.onNodeWithContentDescription("Предыдущий день").performClick()
        awaitDay(today.minusDays(1))
        compose.onNodeWithContentDescription("Следующий день").performClick()
        // From yesterday, two steps forward land on tomorrow, which proves both directions step by
        // one day.
        compose.onNodeWithContentDescription("Следующий день").performClick()
        awaitDay(today.plusDays(1))
    }

    @Test
    fun mediaCardQuickActionsPlayReadExpandSaveAndShare() {
        home().awaitLoaded()
        // Limits matches to nodes under the card with this title, since other cards have the same
        // action labels.
        val onCard = hasAnyAncestor(hasText("Беседы о молитве"))
        scrollTo(hasText("Слушать") and onCard).performClick()
        scrollTo(hasText("Читать") and onCard).performClick()
        // onWorkAction logs "action:id" and onReadWorkAction logs "read:id", so both actions
        // reached work 1.
        assertEquals(listOf("LISTEN:1", "read:1"), calls)
        // The description page expands the card's short annotation to the work's full one.
        shown(hasTestTag("media-page:media:1:1")).performClick()
        await { exists(hasText("К беседам приложен", substring = true), unmerged = true) }
        shown(hasTestTag("media-page:media:1:2")).performClick()
        shown(hasContentDescription("Добавить произведение в избранное")).performClick()
        // Saving is asynchronous, so the store is polled until the guest's favourite works shelf
        // holds work 1.
        await { runBlocking { app.libraryStore.contains("guest", LibraryShelf.FAVORITE_WORKS, "1") } }
        shown(hasContentDescription("Поделиться")).performClick()
        // Sharing goes through a chooser; the real SEND intent is its EXTRA_INTENT, and its text
        // is the work's link.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://library.example/work/1/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun heroSlideLinkOpensInTheAppOrTheBrowserAsTheSlideSays() {
        // The stand-in's editorial slide, its link turned to the calendar, once for the app and once for the browser.
        val client = SafeApiClient(openConnection = { url ->
            if (!url.path.endsWith("/home/slides")) url.openConnection() as HttpURLConnection else {
                // The real slides response is fetched first and then edited.
                val json = JSONObject(url.readText())
                val slides = json.getJSONObject("data").getJSONArray("slides")
                // apply edits the JSON in place: slide 2's first action now points at /calendar/,
                // which is the in-app case.
                val editorial = slides.getJSONObject(1).apply { getJSONArray("actions").getJSONObject(0).put("url", "/calendar/") }
                // A copy of that slide is appended as id 5 with a browser link target, making five
                // slides in all.
                slides.put(JSONObject(editorial.toString()).put("id", 5).put("name", "Календарь").put("linkTarget", "browser"))
                // The edited JSON goes back as a 200 answer in place of the fetched one.
                Answer(url, json.toString())
            }
        })
        // Set up before home is composed, so the first link already goes to the recorder.
        val open = opened()
        home(HomeViewModel(HomeApi(client))).awaitLoaded()
        // The fifth slide only exists after the edited response has been parsed.
        await { exists(hasContentDescription("Слайд 5 из 5: Календарь")) }
        scrollTo(hasContentDescription("Слайд 5 из 5: Календарь")).performClick()
        scrollTo(hasText("Читать")).performClick()
        // A relative link is resolved against the portal origin and handed to the browser.
        assertEquals("https://portal.example/calendar/", open())
        scrollTo(hasContentDescription("Слайд 2 из 5: Евангелие")).performClick()
        scrollTo(hasText("Читать")).performClick()
        // In the app the link scrolls home on to its calendar section: the hero leaves the screen.
        await { !exists(hasContentDescription("Слайд 2 из 5: Евангелие") and placed) && exists(hasText("Сегодня и рядом") and placed) }
        // Scrolling within home starts no activity and routes nowhere, so the recorder is left
        // empty.
        assertEquals(null, open())
    }

    @Test
    fun topicChipOpensTheMediaTopic() {
        val open = opened()
        val vm = home().awaitLoaded()
        await { vm.state.value.topics.isNotEmpty() }
        scrollTo(hasText("Молитва")).performClick()
        // In the app as the media route, or (a link the app cannot route) in the browser.
        assertTrue(open()!!.contains("https://portal.example/tema/molitva/"))
    }

    @Test
    fun homeCalendarCardShowsTheDayStepsBackToTodayAndOpensItsLinks() {
        val open = opened()
        home().awaitLoaded()
        scrollTo(hasText("неделя года", substring = true))
        // Stepping off today makes the card offer its return-to-today button.
        scrollTo(hasContentDescription("Следующий день")).performClick()
        await { exists(hasText("Вернуться к сегодня")) }
        compose.onNodeWithText("Вернуться к сегодня").performClick()
        await { !exists(hasText("Вернуться к сегодня")) && exists(hasText("неделя года", substring = true)) }
        // After the return, the card's date number is today's day of the month again.
        compose.onNode(hasParent(hasTestTag("calendar-date")), useUnmergedTree = true).assert(hasText(LocalDate.now().dayOfMonth.toString()))
        scrollTo(hasText("Чтения")).performClick()
        scrollTo(hasText("Апостол ·", substring = true)).performClick()
        // The reading opens the portal's Bible reader, in the app or in the browser.
        assertTrue(open()!!.contains("https://portal.example/bible-reader/"))
    }

    @Test
    fun homeReloadsByItselfWhenTheNetworkComesBack() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setActiveNetworkInfo(null)
        app.network.refresh()
        var down = true
        val client = SafeApiClient(openConnection = { url ->
            URL(if (down) "http://localhost:1${url.file}" else url.toString()).openConnection() as HttpURLConnection
        })
        val vm = home(HomeViewModel(HomeApi(client)))
        await { vm.state.value.connection == HomeConnection.OFFLINE }
        down = false
        // The compose clock at the moment the network returns, so the reload time can be measured.
        val since = compose.mainClock.currentTime
        // A connected Wi-Fi network becomes the active one.
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The registered callbacks are called by hand with the new network and its internet
        // capability, as the system would call them on reconnect.
        shadowOf(manager).networkCallbacks.forEach {
            it.onAvailable(manager.activeNetwork!!)
            it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities)
        }
        vm.awaitLoaded()
        // Not the minute-long re-check: the network's return started the load.
        assertTrue(compose.mainClock.currentTime - since < 60_000)
        scrollTo(hasText("Медиатека")).assertExists()
    }
}

/** A 200 answer with [body] in place of the stand-in's. */
private class Answer(url: URL, private val body: String) : HttpURLConnection(url) {
    /**
     * Only the response code and the body are answered, and no socket is opened.
     */
    override fun connect() {}
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getResponseCode() = 200
    override fun getInputStream() = body.byteInputStream()
}
