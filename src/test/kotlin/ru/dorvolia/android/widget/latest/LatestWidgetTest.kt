package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.widget.AppWidgetKind
import ru.dorvolia.android.widget.requestAppWidget

/** P3/P4: the latest-publications widget fills its feed from the stand-in; pinning from the app. */
@RunWith(AppTestRunner::class)
class LatestWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val manager = AppWidgetManager.getInstance(app)

    @Before
    fun workManager() = TestBackend.startWorkManager()

    @Test
    fun refreshFillsTheFeedFromTheStandIn() {
        val id = 11
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, LatestWidgetProvider::class.java))
        // WorkManager runs no work under Robolectric: the widget's refresh is run here, on the main
        // thread, where Robolectric's widget host applies the list adapter.
        assertEquals(ListenableWorker.Result.success(), io(Dispatchers.Main) { worker(workDataOf("force" to true)).doWork() })
        val feeds = LatestWidgetFeedStore(app)
        assertTrue(io { feeds.count(id) } > 0)
        assertTrue(io { feeds.page(id, 0) }.all { it.title.isNotBlank() })
    }

    @Test
    fun pinningAsksTheLauncherOnlyWhereItCan() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        assertFalse(requestAppWidget(app, AppWidgetKind.LATEST))
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertTrue(requestAppWidget(app, AppWidgetKind.CALENDAR))
    }

    private fun worker(input: androidx.work.Data): LatestWidgetWorker {
        val executor = Executors.newSingleThreadExecutor()
        return LatestWidgetWorker(app, WorkerParameters(UUID.randomUUID(), input, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.IO, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            }, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }))
    }
}

