/*
 * Targets the widget can open: a given day or a material URL.
 */
package ru.dorvolia.android.widget

import java.time.LocalDate

sealed interface WidgetDestination {
    data class Day(val date: LocalDate) : WidgetDestination
    data class Material(val url: String) : WidgetDestination
}
