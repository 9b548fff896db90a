/*
 * Immutable snapshot of the home calendar screen: the date, its loaded day, loading and error
 * info, and the chosen section.
 */
package ru.dorvolia.android.ui.home

import java.time.LocalDate

import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.data.network.ApiResult

data class HomeCalendarState(
    val date: LocalDate = LocalDate.now(),
    val day: HomeCalendar? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val selectedSection: String? = null,
    val failure: ApiResult.Failure? = null,
)
