/*
 * Checks the latest-publications widget against TestBackend. Placing widget id 11 enqueues a
 * refresh, and the test waits until LatestWidgetFeedStore holds items for that id. It then checks
 * that every item on page 0 has a non-blank title. The second test switches pin support in the
 * shadow AppWidgetManager. requestAppWidget must return false while pinning is unsupported and
 * true once it is supported.
 */
package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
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

/** The latest-publications widget fills its feed from the stand-in; pinning from the app. */
@RunWith(AppTestRunner::class)
class LatestWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val manager = AppWidgetManager.getInstance(app)

    @Before
    fun workManager() = TestBackend.startWorkManager()

    @Test
    fun placedWidgetFillsItsFeedFromTheStandInByItself() {
        val id = 11
        // The refresh that placing the widget enqueues runs through WorkManager.
        TestBackend.placeWidget(id, LatestWidgetProvider::class.java)
        val feeds = LatestWidgetFeedStore(app)
        // Waiting for a non-zero count matters: on an empty page the all check below would pass
        // trivially.
        waitFor { feeds.count(id) > 0 }
        assertTrue(io { feeds.page(id, 0) }.all { it.title.isNotBlank() })
    }

    @Test
    fun pinningAsksTheLauncherOnlyWhereItCan() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        // Two different kinds are used, LATEST when unsupported and CALENDAR when supported, so
        // both kinds go through requestAppWidget.
        assertFalse(requestAppWidget(app, AppWidgetKind.LATEST))
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertTrue(requestAppWidget(app, AppWidgetKind.CALENDAR))
    }
}
