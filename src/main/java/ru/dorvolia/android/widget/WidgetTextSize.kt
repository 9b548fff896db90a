package ru.dorvolia.android.widget

/**
 * The factor scales text sizes and row heights.
 */
enum class WidgetTextSize(val label: String, val factor: Float) { SMALL("Мелкий", .9f), NORMAL("Обычный", 1f), LARGE("Крупный", 1.15f) }
