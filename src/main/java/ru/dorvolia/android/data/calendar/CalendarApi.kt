/*
 * Fetches one day of the home calendar from the app API and maps the JSON to a HomeCalendar.
 * Transport failures from SafeApiClient are returned unchanged, and a reply without a calendar
 * object also becomes a Failure.
 */
package ru.dorvolia.android.data.calendar

import java.time.LocalDate

import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.data.home.homeCalendar
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class CalendarApi(private val client: SafeApiClient = SafeApiClient()) {
    suspend fun day(date: LocalDate): ApiResult<HomeCalendar> {
        val response = when (val res = client.getObject("/api/app/v1/home/calendar?date=$date")) {
            is ApiResult.Success -> res
            is ApiResult.Failure -> return res
        }.value
        val calendar = response.optJSONObject("data")?.optJSONObject("calendar")
        // Ответ за другой день, чем запрошенный, считается ошибкой.
        if (calendar?.optString("date") != date.toString()) {
            return ApiResult.Failure("Не удалось загрузить выбранный день календаря.")
        }
        return ApiResult.Success(calendar.homeCalendar())
    }
}
