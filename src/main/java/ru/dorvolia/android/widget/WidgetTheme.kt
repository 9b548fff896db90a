package ru.dorvolia.android.widget

/**
 * SYSTEM follows the night-mode flag; BLACK is a dark theme on pure black surfaces.
 */
enum class WidgetTheme(val label: String) { SYSTEM("Как в системе"), LIGHT("Светлая"), DARK("Тёмная"), BLACK("Чёрная") }
