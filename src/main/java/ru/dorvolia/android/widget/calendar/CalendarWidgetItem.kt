/*
 * Holds one calendar entry's title and an optional link opened on tap.
 */
package ru.dorvolia.android.widget.calendar

data class CalendarWidgetItem(val title: String, val url: String?)
