/*
 * Checks the calendar widget end to end against TestBackend. The first test places widget id 11,
 * then waits for a visible title containing «неделя года» and for today's day number. It also
 * checks that the stored day has readings. Next it sends NEXT and TODAY broadcasts to the provider
 * and waits for the day number to move to tomorrow and back. The second test builds tap
 * PendingIntents with WidgetLinks.open and checks that WidgetLinks.parse maps their action and
 * data back to a Day or a Material destination. It also checks that parse rejects a javascript:
 * material URL with null. text and titles read the drawn views from the shadow AppWidgetManager.
 */
package ru.dorvolia.android.widget.calendar

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.R
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor
import ru.dorvolia.android.widget.WidgetDestination
import ru.dorvolia.android.widget.WidgetLinks

/** The calendar widget renders a day from the stand-in and moves between days. */
@RunWith(AppTestRunner::class)
class CalendarWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val manager = AppWidgetManager.getInstance(app)

    @Before
    fun workManager() = TestBackend.startWorkManager()

    @Test
    fun rendersTodayFromTheStandInAndStepsToTheNextDay() {
        val id = 11
        TestBackend.placeWidget(id, CalendarWidgetProvider::class.java)
        // The provider draws the widget off the main thread; the refresh it enqueued runs through WorkManager.
        val today = LocalDate.now()
        // The title can be drawn in any of the views listed in titles, so any one visible match is
        // enough.
        waitFor { titles(id).any { it.contains("неделя года") } }
        assertEquals(today.dayOfMonth.toString(), text(id, R.id.widget_day))
        // The !! makes the test fail if nothing was stored for today.
        assertTrue(io { CalendarWidgetStore(app).read(today) }!!.content.readings.isNotEmpty())

        // The broadcast must carry the widget id in EXTRA_APPWIDGET_ID, the same extra used when
        // configuring it.
        app.sendBroadcast(Intent(app, CalendarWidgetProvider::class.java).setAction(CalendarWidgetProvider.NEXT)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Only the day of month is compared, so stepping from the 31st expects "1".
        waitFor { text(id, R.id.widget_day) == today.plusDays(1).dayOfMonth.toString() }
        app.sendBroadcast(Intent(app, CalendarWidgetProvider::class.java).setAction(CalendarWidgetProvider.TODAY)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        waitFor { text(id, R.id.widget_day) == today.dayOfMonth.toString() }
    }

    @Test
    fun aTapOpensTheDayOrTheMaterialInTheApp() {
        // Uses widget id 3 and 7 January 2026. The parsed destination must equal Day for that same
        // date.
        val day = shadowOf(WidgetLinks.open(app, 3, LocalDate.of(2026, 1, 7))).savedIntent
        assertEquals(WidgetDestination.Day(LocalDate.of(2026, 1, 7)), WidgetLinks.parse(day.action, day.dataString))
        val material = shadowOf(WidgetLinks.open(app, 3, LocalDate.of(2026, 1, 7), "https://dorvolia.ru/article/x/")).savedIntent
        assertEquals("ru.dorvolia.android.MainActivity", material.component!!.className)
        assertTrue(WidgetLinks.parse(material.action, material.dataString) is WidgetDestination.Material)
        // A URL with the javascript: scheme parses to null rather than to a Material destination.
        assertEquals(null, WidgetLinks.parse(material.action, "dorvolia://widget/material?url=javascript:alert(1)"))
    }

    /**
     * Gives null while nothing has been drawn for the id, or when the layout lacks that view. A
     * waitFor condition comparing with it therefore stays false until the widget is rendered.
     */
    private fun text(id: Int, view: Int): String? =
        shadowOf(manager).getViewFor(id)?.findViewById<TextView>(view)?.text?.toString()

    private fun titles(id: Int): List<String> {
        val root = shadowOf(manager).getViewFor(id) ?: return emptyList()
        // Hidden views are dropped, so only the title currently shown counts.
        return listOf(R.id.widget_title, R.id.widget_title_sans, R.id.widget_title_regular, R.id.widget_title_church)
            .mapNotNull { root.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE }
            .map { it.text.toString() }
    }
}
