package ru.dorvolia.android.widget

/**
 * ARGB colours of one widget rendering: the background gradient (already with the chosen
 * opacity), cards, text, accent, footer and divider.
 */
data class WidgetPalette(
    val background: Int,
    val backgroundEnd: Int,
    val card: Int,
    val ink: Int,
    val muted: Int,
    val accent: Int,
    val footer: Int,
    val border: Int,
)
