/*
 * Pairs an item with whether it is a reading or a material.
 */
package ru.dorvolia.android.widget.calendar

internal data class CalendarWidgetRow(val item: CalendarWidgetItem, val reading: Boolean)
