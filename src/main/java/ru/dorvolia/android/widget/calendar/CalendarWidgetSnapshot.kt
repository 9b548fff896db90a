/*
 * One day's cached content, tied to its date and save time.
 */
package ru.dorvolia.android.widget.calendar

import java.time.LocalDate

internal data class CalendarWidgetSnapshot(
    val date: LocalDate,
    val content: CalendarWidgetContent,
    val savedAt: Long,
)
