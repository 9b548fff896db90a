/*
 * Carries nullable date, title and link plus reading and event lists; sections and displayDate
 * default when omitted.
 */
package ru.dorvolia.android.data.home

data class HomeCalendar(
    val date: String?,
    val title: String?,
    val webUrl: String?,
    val readings: List<CalendarEntry>,
    val events: List<CalendarEntry>,
    val sections: List<HomeCalendarSection> = emptyList(),
    val displayDate: String? = null,
)
