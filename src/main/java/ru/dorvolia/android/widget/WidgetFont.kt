package ru.dorvolia.android.widget

/**
 * Title typeface; each has its own TextView in the widget layouts (see WidgetDrawing.fontText):
 * SANS is the bold sans, REGULAR the plain sans, SERIF the book serif, PONOMAR the Church Slavonic.
 */
enum class WidgetFont(val label: String) { SANS("Жирный"), REGULAR("Простой"), SERIF("С засечками"), PONOMAR("Церковный") }
