/*
 * Holds one home calendar screen's state and reloads the day when a new date is chosen. initialize
 * seeds the state once from a preloaded day. select then starts a cancellable load through the
 * injected loader, and each load writes back to the shared state flow only if no newer select has
 * run. Section changes and user-driven date changes are reported to telemetry.
 */
package ru.dorvolia.android.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.calendar.CalendarApi
import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.data.network.ApiResult

class HomeCalendarViewModel(
    private val load: suspend (LocalDate) -> ApiResult<HomeCalendar> = CalendarApi()::day,
) : ViewModel() {
    private val mutableState = MutableStateFlow(HomeCalendarState())
    val state: StateFlow<HomeCalendarState> = mutableState.asStateFlow()
    /**
     * Makes initialize a one-shot call for the lifetime of this ViewModel.
     */
    private var initialized = false
    private var generation = 0
    private var job: Job? = null

    fun selectSection(title: String, index: Int) {
        // Choosing the already selected title changes no state and sends no telemetry event.
        if (state.value.selectedSection == title) return
        mutableState.value = state.value.copy(selectedSection = title)
        AppTelemetry.track(
            AnalyticsEvent.CALENDAR_CHANGE,
            AnalyticsProperties(action = AnalyticsAction.SECTION, count = index),
        )
    }

    fun initialize(initial: HomeCalendar) {
        if (initialized) return
        initialized = true
        // An unparsable date string falls back to today rather than failing.
        val date = runCatching { LocalDate.parse(initial.date) }.getOrDefault(LocalDate.now())
        mutableState.value = HomeCalendarState(date = date, day = initial)
        // A day with no sections is reloaded for the same date; force skips the same-date check
        // and the telemetry event.
        if (initial.sections.isEmpty()) select(date, force = true)
    }

    fun select(date: LocalDate, force: Boolean = false) {
        // Years outside 1900..2100 are silently ignored, leaving state and any running load
        // untouched.
        if (date.year !in 1900..2100) return
        if (!force && date == state.value.date) return
        if (!force) {
            AppTelemetry.track(
                AnalyticsEvent.CALENDAR_CHANGE,
                AnalyticsProperties(
                    action = when {
                        // Compared with the date still shown, so from day D a choice of D minus
                        // one reports PREVIOUS, D plus one reports NEXT, and any other date
                        // reports DATE.
                        date == state.value.date.minusDays(1) -> AnalyticsAction.PREVIOUS
                        date == state.value.date.plusDays(1) -> AnalyticsAction.NEXT
                        else -> AnalyticsAction.DATE
                    },
                ),
            )
        }
        // Bumped before launching so that only this job's result can pass the generation check
        // below.
        val current = ++generation
        job?.cancel()
        // The loaded day is kept only when it already belongs to the target date, as in the forced
        // reload from initialize, so content stays visible while loading and after a failure.
        val previous = state.value.day?.takeIf { it.date == date.toString() }
        mutableState.value = state.value.copy(
            date = date,
            day = previous,
            loading = true,
            error = null,
            failure = null,
        )
        job = viewModelScope.launch {
            val result = try {
                load(date)
            } catch (error: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of being turned into a
                // failure.
                throw error
            } catch (exception: Exception) {
                ApiResult.Failure("Не удалось загрузить календарь.")
            }
            // A newer selection has superseded this request.
            if (current != generation) return@launch
            // Copies the live state, not the earlier snapshot, so a section selected during the
            // load is kept.
            mutableState.value = when (result) {
                is ApiResult.Success -> mutableState.value.copy(day = result.value, loading = false, error = null)
                is ApiResult.Failure -> mutableState.value.copy(
                    day = previous,
                    loading = false,
                    error = result.message,
                    failure = result,
                )
            }
        }
    }
}
