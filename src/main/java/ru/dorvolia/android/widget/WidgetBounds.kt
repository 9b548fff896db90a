package ru.dorvolia.android.widget

data class WidgetBounds(val width: Float, val height: Float) {
    val compact = width < 220f || height < 190f
    val padding = if (compact) 6f else 12f
    val header = if (compact) 30f else 44f
    val footer = if (compact) 32f else 44f
    val subtitle = if (compact) 0f else 24f
    /**
     * Subtracts the chrome and a 6-unit gap, with a floor of 24. For example, a 300-high
     * non-compact widget gets 300-24-44-44-24-6=158.
     */
    val bodyHeight = (height - padding * 2f - header - footer - subtitle - 6f).coerceAtLeast(24f)

    fun rows(appearance: WidgetAppearance, covers: Boolean, fontScale: Float = 1f): Int {
        val base = if (covers && width >= 220f) 96 else 68
        // A fontScale below 1 never adds rows. For example, 158/68 gives 2 rows, and there is
        // always at least 1.
        return (bodyHeight / (base * appearance.density.factor * appearance.text.factor * fontScale.coerceAtLeast(1f))).toInt().coerceAtLeast(1)
    }
}
