/*
 * Checks that CalendarApi.day returns the calendar for the date it asked for and refuses an answer
 * for another date. The second half builds a SafeApiClient whose connection factory rewrites the
 * date query parameter to the next day. The request then goes out for one day while the answer
 * comes back for another.
 */
package ru.dorvolia.android.data.calendar

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class CalendarApiTest {
    @Test
    fun dayReadsTheRequestedDayAndRejectsAnotherOne() = runBlocking {
        val today = LocalDate.now()
        val day = CalendarApi().day(today)
        // value.date is compared with LocalDate.toString, so the answer's date must be in the ISO
        // yyyy-MM-dd form.
        assertEquals(today.toString(), (day as ApiResult.Success).value.date)
        assertTrue(day.value.sections.isNotEmpty())
        // The server answers for the next day instead.
        val shifted = SafeApiClient(openConnection = { url ->
            URL(url.toString().replace("date=$today", "date=${today.plusDays(1)}")).openConnection() as HttpURLConnection
        })
        // Only the URL is changed, so the date in the answer differs from the requested one, and
        // day must turn that mismatch into a Failure.
        assertTrue(CalendarApi(shifted).day(today) is ApiResult.Failure)
    }
}
