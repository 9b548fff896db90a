/*
 * Drives the calendar widget's configuration activity with Robolectric and the Compose test rule.
 * The first test binds widget id 7 to CalendarWidgetProvider and launches the activity from the
 * intent behind CalendarWidgetConfiguration.pendingIntent. It switches off the third toggle,
 * presses Save, waits for the activity to finish, then checks the result code and the options read
 * back from CalendarWidgetStore. The second test launches the activity for id 999, which is never
 * bound, and expects a cancelled result. workManager runs before each test, so every test starts
 * with a freshly initialized WorkManager.
 */
package ru.dorvolia.android.widget.calendar

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** The calendar widget's configuration activity. */
@RunWith(AppTestRunner::class)
class CalendarWidgetConfigurationTest {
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
    fun configurationSavesTheOptionsAndReportsOk() {
        val id = 7
        // Binding the id makes the shadow manager know it as a calendar widget. The unbound id 999
        // in the second test shows what happens without this step.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarWidgetProvider::class.java))
        // savedIntent is the Intent wrapped by the PendingIntent, so the activity starts with the
        // same extras a launcher would pass.
        val intent = shadowOf(CalendarWidgetConfiguration.pendingIntent(app, id)).savedIntent
        ActivityScenario.launchActivityForResult<CalendarWidgetConfiguration>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isNotEmpty() }
            // Index 2 relies on the order of toggleable nodes on screen. The expected Triple(true,
            // true, false) means the first two toggles stay at their default of on.
            compose.onAllNodes(isToggleable())[2].performClick() // «Дата по старому стилю» off
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            // isFinishing is read inside onActivity, which runs on the activity's thread. Once
            // finish has been called, scenario.result can be read.
            compose.waitUntil(10_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        val saved = io { CalendarWidgetStore(app).options(id) }
        assertEquals(Triple(true, true, false), Triple(saved.readings, saved.materials, saved.oldStyle))
    }

    @Test
    fun configurationOfAnUnknownWidgetIsCancelled() {
        ActivityScenario.launchActivityForResult<CalendarWidgetConfiguration>(
            Intent(app, CalendarWidgetConfiguration::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 999),
        ).use { assertEquals(Activity.RESULT_CANCELED, it.result.resultCode) }
    }
}
