/*
 * Row-spacing presets, each with a user-facing label and a size factor.
 */
package ru.dorvolia.android.widget

enum class WidgetDensity(val label: String, val factor: Float) { COMPACT("Больше строк", .8f), NORMAL("Сбалансированно", 1f), SPACIOUS("Крупные карточки", 1.25f) }
