/*
 * Lists the app's two widget kinds, each pairing a user-facing title with its AppWidgetProvider
 * class.
 */
package ru.dorvolia.android.widget

import android.appwidget.AppWidgetProvider

import ru.dorvolia.android.widget.calendar.CalendarWidgetProvider
import ru.dorvolia.android.widget.latest.LatestWidgetProvider

/** Виджеты приложения: название и класс провайдера. */
public enum class AppWidgetKind(public val title: String, public val provider: Class<out AppWidgetProvider>) {
  CALENDAR("Календарь", CalendarWidgetProvider::class.java),
  LATEST("Новые материалы", LatestWidgetProvider::class.java),
}
