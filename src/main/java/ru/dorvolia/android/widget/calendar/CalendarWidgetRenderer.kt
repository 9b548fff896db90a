package ru.dorvolia.android.widget.calendar

/**
 * Null content or disabled options give an empty list; readings r1,r2 with materials m1,m2 give
 * r1, m1, r2, m2.
 */
internal fun calendarWidgetRows(content: CalendarWidgetContent?, options: CalendarWidgetOptions): List<CalendarWidgetRow> {
    val readings = if (options.readings) content?.readings.orEmpty().map { CalendarWidgetRow(it, true) } else emptyList()
    val materials = if (options.materials) content?.materials.orEmpty().map { CalendarWidgetRow(it, false) } else emptyList()
    // The first reading and the first material lead, the remaining rows follow in order.
    return listOfNotNull(readings.firstOrNull(), materials.firstOrNull()) + readings.drop(1) + materials.drop(1)
}
