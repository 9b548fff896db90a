package ru.dorvolia.android.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.R
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.widget.calendar.CalendarWidgetProvider
import ru.dorvolia.android.widget.calendar.CalendarWidgetWorker
import ru.dorvolia.android.widget.latest.LatestWidgetConfiguration
import ru.dorvolia.android.widget.latest.LatestWidgetFactory
import ru.dorvolia.android.widget.latest.LatestWidgetFeedStore
import ru.dorvolia.android.widget.latest.LatestWidgetProvider
import ru.dorvolia.android.widget.latest.LatestWidgetStore
import ru.dorvolia.android.widget.latest.LatestWidgetWorker

/** P1, P3, P4: the widgets' buttons and taps, and the latest widget's configuration. */
@RunWith(AppTestRunner::class)
class WidgetJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val manager = AppWidgetManager.getInstance(app)
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun workManager() {
        // The host's part: on a device WorkManager's InitializationProvider does this at start.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    @Test
    fun calendarButtonsStepBackAndRefreshAndTheDateOpensTheShownDay() {
        val id = 21
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarWidgetProvider::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, CalendarWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        runQueued("calendar-widget-refresh") { CalendarWidgetWorker(app, it) }
        val yesterday = LocalDate.now().minusDays(1)

        click(id, R.id.widget_previous)
        waitFor { text(id, R.id.widget_day) == yesterday.dayOfMonth.toString() }
        click(id, R.id.widget_refresh)
        waitFor { text(id, R.id.widget_hint) == "Обновляем…" && queued("calendar-widget-refresh")?.getBoolean("force", false) == true }
        runQueued("calendar-widget-refresh") { CalendarWidgetWorker(app, it) }
        assertEquals(yesterday.dayOfMonth.toString(), text(id, R.id.widget_day))

        click(id, R.id.widget_date)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(WidgetDestination.Day(yesterday), WidgetLinks.parse(opened.action, opened.dataString))
    }

    @Test
    fun latestRowTapOpensItsMaterial() {
        val id = 22
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, LatestWidgetProvider::class.java))
        val worker = LatestWidgetWorker(app, parameters(Data.Builder().putBoolean("force", true).build()))
        assertEquals(ListenableWorker.Result.success(), io(Dispatchers.Main) { worker.doWork() })
        val first = io { LatestWidgetFeedStore(app).row(id, 0) }!!
        // The list's first row as its factory builds it and the host shows it in the list (a
        // collection child); a tap fills the row's data into the widget's collection template.
        val views = LatestWidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }.getViewAt(0)!!
        RemoteViews::class.java.getMethod("addFlags", Int::class.java)
            .invoke(views, RemoteViews::class.java.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null))
        val row = views.apply(app, FrameLayout(app)).findViewById<View>(R.id.latest_item_root)
        val response = row.getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"))
        val fillIn = response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
        val tap = Intent(shadowOf(WidgetLinks.collection(app, id)).savedIntent).apply { fillIn(fillIn, 0) }
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(WidgetDestination.Material(first.url), WidgetLinks.parse(tap.action, tap.dataString))
    }

    @Test
    fun latestConfigurationSavesTheChosenSourcesAndCardsAndReportsOk() {
        val id = 23
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, LatestWidgetProvider::class.java))
        val intent = shadowOf(LatestWidgetConfiguration.pendingIntent(app, id)).savedIntent
        ActivityScenario.launchActivityForResult<LatestWidgetConfiguration>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Блог").performClick()
            compose.onNodeWithText("Плотный список").performClick()
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            compose.waitUntil(10_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        val saved = io { LatestWidgetStore(app).options(id) }
        assertEquals(setOf(HomePublicationSection.Media, HomePublicationSection.Bible) to false, saved.sources to saved.covers)
    }

    /** Clicks a view of the widget as the launcher shows it, then lets the broadcast it sends run. */
    private fun click(id: Int, view: Int) {
        shadowOf(manager).getViewFor(id).findViewById<View>(view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int, view: Int): String? =
        shadowOf(manager).getViewFor(id)?.findViewById<TextView>(view)?.text?.toString()

    /** The input of the pending unique work [name], as WorkManager holds it. */
    private fun queued(name: String): Data? = io {
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        specs.getWorkSpecIdAndStatesForName(name).lastOrNull { it.state == WorkInfo.State.ENQUEUED }
            ?.let { specs.getWorkSpec(it.id)?.input }
    }

    /** WorkManager runs no work under Robolectric: the unique work [name] is run here with its input. */
    private fun runQueued(name: String, worker: (WorkerParameters) -> ListenableWorker) {
        waitFor { queued(name) != null }
        val run = worker(parameters(queued(name)!!)) as androidx.work.CoroutineWorker
        assertEquals(ListenableWorker.Result.success(), io { run.doWork() })
    }

    private fun parameters(input: Data): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.IO, WorkManagerTaskExecutor(executor), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            }, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    }
}

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
private fun <T> io(dispatcher: CoroutineDispatcher = Dispatchers.IO, timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val job = CoroutineScope(dispatcher).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
