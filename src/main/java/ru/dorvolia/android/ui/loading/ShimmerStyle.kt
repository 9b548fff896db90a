package ru.dorvolia.android.ui.loading

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Внутренний носитель пары цветов и состояния анимации фазы блика.
 */
internal data class ShimmerStyle(
    val base: Color,
    val highlight: Color,
    val phase: State<Float>?,
)
