/*
 * Exercises both home-screen widgets as a launcher would show them: TestBackend places a widget,
 * Robolectric's shadow AppWidgetManager renders its RemoteViews into a view, and the helpers below
 * click, read or watch views of that rendering. A click only takes effect once the main looper
 * runs its broadcast, so click idles the looper and waitFor polls while idling it. Feed and option
 * state is read from the widget stores through io. Configuration tests launch the configuration
 * activity from the widget's pending intent, pick choices by label, then check both the saved
 * options and the rendered views.
 */
package ru.dorvolia.android.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.R
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.widget.calendar.CalendarWidgetConfiguration
import ru.dorvolia.android.widget.calendar.CalendarWidgetProvider
import ru.dorvolia.android.widget.calendar.CalendarWidgetStore
import ru.dorvolia.android.widget.latest.LatestWidgetArtwork
import ru.dorvolia.android.widget.latest.LatestWidgetConfiguration
import ru.dorvolia.android.widget.latest.LatestWidgetFactory
import ru.dorvolia.android.widget.latest.LatestWidgetFeedStore
import ru.dorvolia.android.widget.latest.LatestWidgetProvider
import ru.dorvolia.android.widget.latest.LatestWidgetStore

/**
 * The widgets' buttons and taps, both widgets added from the profile, and both
 * configurations with their appearance choices.
 */
@RunWith(AppTestRunner::class)
class WidgetJobsTest {
    /**
     * One manager for the app; the shadow's rendered views and the reflective service swap below
     * both act on it.
     */
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val manager = AppWidgetManager.getInstance(app)
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so before any widget is placed.
     */
    @Before
    fun workManager() = TestBackend.startWorkManager()

    /** The playback service bound for MainActivity is never destroyed; its session would block the next one. */
    @After
    fun releaseSessions() = TestBackend.releasePlaybackSessions()

    @Test
    fun calendarButtonsStepBackAndRefreshAndTheDateOpensTheShownDay() {
        val id = 21
        val loaded = "Календарь дня ↗"
        TestBackend.placeWidget(id, CalendarWidgetProvider::class.java)
        // This hint text marks a loaded calendar, both after placing and after a refresh.
        waitFor { text(id, R.id.widget_hint) == loaded }
        val yesterday = LocalDate.now().minusDays(1)

        click(id, R.id.widget_previous)
        waitFor { text(id, R.id.widget_day) == yesterday.dayOfMonth.toString() }
        // Attached after stepping back, so it records only the refresh's texts.
        val hints = hints(id, R.id.widget_hint)
        click(id, R.id.widget_refresh)
        // The refresh must pass through "Обновляем…" and end on the loaded hint, while the day
        // stays on yesterday.
        waitFor { "Обновляем…" in hints && text(id, R.id.widget_hint) == loaded }
        assertEquals(yesterday.dayOfMonth.toString(), text(id, R.id.widget_day))

        click(id, R.id.widget_date)
        // The most recent activity the date tap started; its link must parse to yesterday's day.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(WidgetDestination.Day(yesterday), WidgetLinks.parse(opened.action, opened.dataString))
    }

    @Test
    fun latestRowTapOpensItsMaterial() {
        val id = 22
        TestBackend.placeWidget(id, LatestWidgetProvider::class.java)
        // Polls until the feed store holds row 0 for this widget.
        waitFor { io { LatestWidgetFeedStore(app).row(id, 0) } != null }
        val first = io { LatestWidgetFeedStore(app).row(id, 0) }!!
        // The list's first row as its factory builds it and the host shows it in the list (a
        // collection child); a tap fills the row's data into the widget's collection template.
        val views = LatestWidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }.getViewAt(0)!!
        // The flag is set reflectively, as the method and field are hidden from apps; as a
        // collection child, the row's tap is stored as a fill-in response tag rather than a
        // pending intent.
        RemoteViews::class.java.getMethod("addFlags", Int::class.java)
            .invoke(views, RemoteViews::class.java.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null))
        val row = views.apply(app, FrameLayout(app)).findViewById<View>(R.id.latest_item_root)
        // The tag id is looked up by name in the framework's resources; the response's private
        // mFillIntent holds the row's data.
        val response = row.getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"))
        val fillIn = response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
        // Intent.fillIn with flags 0 copies only fields the collection template leaves unset, so
        // the merged intent keeps the template's component and gains the row's link.
        val tap = Intent(shadowOf(WidgetLinks.collection(app, id)).savedIntent).apply { fillIn(fillIn, 0) }
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(WidgetDestination.Material(first.url), WidgetLinks.parse(tap.action, tap.dataString))
    }

    @Test
    fun latestButtonsRefreshTheFeedScrollToTheTopAndLoadMore() {
        val id = 24
        TestBackend.placeWidget(id, LatestWidgetProvider::class.java)
        val feeds = LatestWidgetFeedStore(app)
        waitFor { io { feeds.count(id) } > 0 }
        // Generation and row count before the refresh, compared after it and after loading more.
        val (before, rows) = io { feeds.state(id)!! to feeds.count(id) }
        val hints = hints(id, R.id.latest_widget_hint)
        click(id, R.id.latest_widget_refresh)
        // A new generation shows the refresh rebuilt the feed; the hint must also be back on the
        // list prompt.
        waitFor { io { feeds.state(id) }!!.generation != before.generation && hints.lastOrNull() == "Листайте материалы ↕" }
        // The first fill's last redraws may still come in before the tap's.
        assertEquals(listOf("Обновляем…", "Листайте материалы ↕"), hints.dropWhile { it != "Обновляем…" }.distinct())

        // TOP: a partial update that scrolls the list to its first row. Robolectric's manager has no
        // service and drops partial updates, so the host's service is stood in for here.
        val partial = CopyOnWriteArrayList<RemoteViews>()
        // The hidden service interface, loaded by name, for a proxy placed into the manager's
        // private mService.
        val service = Class.forName("com.android.internal.appwidget.IAppWidgetService")
        AppWidgetManager::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(manager,
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                if (method.name == "partiallyUpdateAppWidgetIds" && id in args[1] as IntArray) partial += args[2] as RemoteViews
                // Every call, of any method, returns null; only partiallyUpdateAppWidgetIds calls
                // for this widget are recorded, with ids in args[1] and views in args[2].
                null
            })
        click(id, R.id.latest_widget_previous)
        waitFor { partial.isNotEmpty() }
        // The action list is private; single() demands exactly one partial update, and each
        // action's method name and value are read through field.
        val actions = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(partial.single()) as List<*>
        assertEquals(listOf("smoothScrollToPosition" to 0), actions.map { field(it, "mMethodName") to field(it, "mValue") })

        // Scrolled to its end, the list asks for the next page, again after each refresh of its rows.
        val asked = CopyOnWriteArrayList<Int>()
        // A factory whose callback records the second argument of each request for more rows.
        val scrolled = LatestWidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)) { _, reader -> asked += reader }
            .apply { onCreate() }
        // Each round shows the last row and then refreshes the data; two requests are expected,
        // one per round, so a refresh lets the end ask again.
        repeat(2) { scrolled.getViewAt(scrolled.count - 1); scrolled.onDataSetChanged() }
        assertEquals(2, asked.size)

        // MORE: the Bible section runs past one page, so the control loads the next rows.
        assertTrue(view<View>(id, R.id.latest_widget_next).isEnabled)
        click(id, R.id.latest_widget_next)
        // Waits until loading more raises the row count above rows, the count read before the
        // refresh.
        waitFor { io { feeds.count(id) } > rows }
        val more = io { feeds.count(id) }
        val factory = LatestWidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }
        // A new factory reads the larger feed, so its count equals the store's.
        assertEquals(more, factory.count)
        // Covers are on by default, so the row keeps its cover view (the placeholder here: the
        // stand-in's image URLs carry a port, which calendarWidgetUrl drops).
        assertEquals(View.VISIBLE, factory.getViewAt(0)!!.apply(app, FrameLayout(app)).findViewById<View>(R.id.latest_item_image).visibility)
    }

    @Test
    fun bothWidgetsAddedFromTheProfileShowTheFeedAndToday() {
        // MainActivity binds the playback service, so it is bound before launch; the After step
        // releases its session.
        TestBackend.bindPlaybackService()
        // Lets the profile's links request pinning.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            val profile = hasContentDescription("Профиль") and hasClickAction()
            compose.waitUntil(20_000) { compose.onAllNodes(profile).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(profile).performClick()
            val (calendar, latest) = listOf("Календарь" to CalendarWidgetProvider::class.java, "Новые материалы" to LatestWidgetProvider::class.java)
                .map { (label, provider) ->
                    // Scrolled into view, the link stays under the bottom bar, so its click is sent as an action.
                    compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(label))
                    compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
                    // The launcher pins the widget, then sends its first update.
                    manager.getAppWidgetIds(ComponentName(app, provider)).single().also { TestBackend.sendFirstUpdate(it, provider) }
                }
            // Rows in the latest feed store show its first fill has finished.
            waitFor { io { LatestWidgetFeedStore(app).count(latest) } > 0 }
            // The refreshes' views («Обновляем…», then the feed) follow the first («Загружаем…»)
            // within a few seconds; the launcher then shows the last of them.
            val settled = System.currentTimeMillis() + 5_000
            // A fixed five-second settle, turning the main looper throughout so the later redraws
            // arrive.
            waitFor { System.currentTimeMillis() > settled }
            assertEquals("Листайте материалы ↕", text(latest, R.id.latest_widget_hint))
            assertEquals("Календарь дня ↗" to LocalDate.now().dayOfMonth.toString(),
                text(calendar, R.id.widget_hint) to text(calendar, R.id.widget_day))
        }
    }

    @Test
    fun latestConfigurationSavesSourcesCardsAndAppearanceAndTheRowsShowThem() {
        val id = 23
        // Binds id 23 to the provider before configuring, as a launcher would.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, LatestWidgetProvider::class.java))
        configure(shadowOf(LatestWidgetConfiguration.pendingIntent(app, id)).savedIntent, id,
            "Блог", "Плотный список", "Тёмная", "Крупный", "С засечками")
        // Options written by the configuration's save button, read back from the store.
        val saved = io { LatestWidgetStore(app).options(id) }
        // The choices "Блог" and "Плотный список" are expected to leave the Media and Bible
        // sources and turn covers off.
        assertEquals(setOf(HomePublicationSection.Media, HomePublicationSection.Bible) to false, saved.sources to saved.covers)
        val appearance = WidgetAppearance(theme = WidgetTheme.DARK, text = WidgetTextSize.LARGE, font = WidgetFont.SERIF)
        assertEquals(appearance, saved.appearance)
        waitFor { io { LatestWidgetFeedStore(app).count(id) } > 0 }
        val row = LatestWidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }
            .getViewAt(0)!!.apply(app, FrameLayout(app))
        // A serif font hides the sans title and shows the regular one; with covers off the image
        // view is gone.
        assertEquals(View.GONE, row.findViewById<View>(R.id.latest_item_title_sans).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.latest_item_image).visibility)
        val title = row.findViewById<TextView>(R.id.latest_item_title_regular)
        // Large text scales the 16sp title by 1.15, to 18.4sp in pixels, and the dark theme's ink
        // colour is applied, which differs from the default appearance's.
        assertEquals(sp(16f * 1.15f) to appearance.palette(app).ink, title.textSize to title.currentTextColor)
        assertNotEquals(WidgetAppearance().palette(app).ink, title.currentTextColor)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decoding the image needs Android's real decoder
    fun latestCoverIsFetchedThroughTheAppsImageLoaderAndKept() {
        // An image path on the test server; fetch must report success and read must then return
        // the kept copy.
        val url = TestBackend.start() + "/files/img/work-1.png"
        val artwork = LatestWidgetArtwork(app)
        assertTrue(runBlocking { artwork.fetch(url) })
        assertTrue(runBlocking { artwork.read(url) } != null)
    }

    @Test
    fun calendarAppearanceIsSavedAndTheWidgetRendersWithIt() {
        val id = 25
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarWidgetProvider::class.java))
        configure(shadowOf(CalendarWidgetConfiguration.pendingIntent(app, id)).savedIntent, id,
            "Небо", "С оттенком цвета", "Мелкий", "Церковный")
        // The labels above are expected to give the blue accent, tinted surface, small text and
        // the church font.
        val appearance = WidgetAppearance(accent = WidgetAccent.BLUE, surface = WidgetSurface.TINTED, text = WidgetTextSize.SMALL, font = WidgetFont.PONOMAR)
        assertEquals(appearance, io { CalendarWidgetStore(app).options(id) }.appearance)
        assertEquals(View.GONE, view<View>(id, R.id.widget_title_sans).visibility)
        // The church font shows its own title view and hides the sans one.
        assertEquals(View.VISIBLE, view<View>(id, R.id.widget_title_church).visibility)
        // Small text scales by 0.9: the 17sp title becomes 15.3sp and the 13sp weekday 11.7sp.
        assertEquals(sp(17f * 0.9f), view<TextView>(id, R.id.widget_title_church).textSize)
        assertEquals(sp(13f * 0.9f), view<TextView>(id, R.id.widget_weekday).textSize)
    }

    /** Opens a widget's configuration, picks [choices] by their labels, saves and expects RESULT_OK. */
    private fun configure(intent: Intent, id: Int, vararg choices: String) =
        ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isNotEmpty() }
            // Each choice is scrolled to before its click, in the order given.
            choices.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            // Waits until the activity finishes after saving; isFinishing is read on the
            // activity's thread through onActivity.
            compose.waitUntil(10_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            // The result must name the configured widget; getIntExtra gives -1 when the extra is
            // missing.
            assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }

    /**
     * Converts sp to pixels with the app's display metrics, the unit TextView.textSize reports.
     */
    private fun sp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, app.resources.displayMetrics)

    /**
     * Searches the class and then its superclasses for the first field with this name, since an
     * action's field may be declared on a base class; firstNotNullOf throws if none has it.
     */
    private fun field(action: Any?, name: String): Any? =
        generateSequence<Class<*>>(action!!.javaClass) { it.superclass }.firstNotNullOf { type ->
            type.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(action)

    /** Clicks a view of the widget as the launcher shows it, then lets the broadcast it sends run. */
    private fun click(id: Int, view: Int) {
        // getViewFor returns the widget's last rendered view; the click fires its pending intent,
        // whose broadcast runs when the looper idles.
        shadowOf(manager).getViewFor(id).findViewById<View>(view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the widget has no rendered view yet, so waitFor conditions can compare it before
     * loading.
     */
    private fun text(id: Int, view: Int): String? =
        shadowOf(manager).getViewFor(id)?.findViewById<TextView>(view)?.text?.toString()

    /**
     * Unlike text, throws at once when the view or its rendering is missing.
     */
    private fun <T : View> view(id: Int, view: Int): T = shadowOf(manager).getViewFor(id).findViewById<T>(view)!!

    /** The texts that the widget's [view] shows from now on, in order. */
    private fun hints(id: Int, view: Int): List<String> = CopyOnWriteArrayList<String>().also { hints ->
        view<TextView>(id, view).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Appends the new text after each change, so repeated texts stay as separate entries;
            // waits read the list while it grows.
            override fun afterTextChanged(s: Editable) { hints += s.toString() }
        })
    }
}


/**
 * Checks the condition before each round, so one already true returns at once; otherwise idles the
 * main looper and sleeps 50 ms until it holds, or throws IllegalStateException with this message
 * once the timeout passes.
 */
private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
