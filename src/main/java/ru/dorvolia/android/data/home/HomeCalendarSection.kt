/*
 * Pairs a title with its CalendarEntry list, the element type of HomeCalendar.sections.
 */
package ru.dorvolia.android.data.home

data class HomeCalendarSection(
    val title: String,
    val entries: List<CalendarEntry>,
)
