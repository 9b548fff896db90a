package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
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
import ru.dorvolia.android.testing.waitFor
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
    fun placedWidgetFillsItsFeedFromTheStandInByItself() {
        val id = 11
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, LatestWidgetProvider::class.java))
        // The launcher's first update of the placed widget; the refresh it enqueues runs through WorkManager.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, LatestWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val feeds = LatestWidgetFeedStore(app)
        waitFor { feeds.count(id) > 0 }
        assertTrue(io { feeds.page(id, 0) }.all { it.title.isNotBlank() })
    }

    @Test
    fun pinningAsksTheLauncherOnlyWhereItCan() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        assertFalse(requestAppWidget(app, AppWidgetKind.LATEST))
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertTrue(requestAppWidget(app, AppWidgetKind.CALENDAR))
    }
}
