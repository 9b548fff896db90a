package ru.dorvolia.android.widget

/**
 * TINTED shifts the background slightly toward the accent colour.
 */
enum class WidgetSurface(val label: String) { PLAIN("Нейтральный"), TINTED("С оттенком цвета") }
