/*
 * Checks that localStatistics counts opened materials and launches per owner, and that the splash
 * fact is built from them. It also checks the pure helpers that phrase facts in Russian with
 * pluralised units.
 */
package ru.dorvolia.android.data.usage

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.SplashStatisticsViewModel
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** Local usage statistics are counted as the app is used and feed the splash fact. */
@RunWith(AppTestRunner::class)
class LocalStatisticsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun openedBookAndLaunchAreCountedAndShownOnTheSplash() {
        app.rememberHistory(HistoryEntry(HistoryKind.BOOK, "31", "Книга"))
        // Waits until auth has settled so the launch below is counted under guest.
        io { app.auth.state.first { it.initialized } }
        // Starting an activity counts as a launch; exactly one is expected.
        Robolectric.buildActivity(Activity::class.java).setup()
        waitFor { app.localStatistics.snapshot("guest").let { it.opened[LocalStatisticKind.BOOK] == 1 && it.launches == 1L } }
        val model = SplashStatisticsViewModel(app)
        waitFor { model.fact.value != null }
        // The fact text must mention the count 1; on failure the message shows the fact.
        assertTrue(model.fact.value!!, model.fact.value!!.contains("1"))
    }

    @Test
    fun theSameMaterialCountsOnce() {
        io { app.localStatistics.record("guest", HistoryEntry(HistoryKind.WORK, "5", "А")) }
        // A second record of work 5 leaves its count at 1.
        io { app.localStatistics.record("guest", HistoryEntry(HistoryKind.WORK, "5", "А")) }
        assertEquals(1, io { app.localStatistics.snapshot("guest") }.opened[LocalStatisticKind.WORK])
    }

    @Test
    fun factsLeaveOutZeroesAndPluraliseMinutes() {
        // All counts at zero give no facts at all.
        assertTrue(splashStatisticsFacts(LocalStatistics(emptyMap(), 0, 0, null)).isEmpty())
        // 125 minutes reads as 2 hours 5 minutes, each unit in its Russian plural form.
        val facts = splashStatisticsFacts(LocalStatistics(emptyMap(), 125 * 60_000L, 1, null))
        assertTrue(facts.toString(), "Время в приложении: 2 часа 5 минут" in facts)
        // Forms run singular|few|many: 21 takes the first and 12 the third, as Russian does for 11
        // to 14.
        assertEquals("21 минута", statisticNumber(21, "минута|минуты|минут"))
        assertEquals("12 минут", statisticNumber(12, "минута|минуты|минут"))
    }
}
