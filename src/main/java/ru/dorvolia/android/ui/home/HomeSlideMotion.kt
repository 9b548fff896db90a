/*
 * Per-slide animation values; the defaults describe an unmoved, unscaled, fully opaque slide.
 */
package ru.dorvolia.android.ui.home

data class HomeSlideMotion(
    val scale: Float = 1f,
    val alpha: Float = 1f,
    val translationYDp: Float = 0f,
    val posterParallaxDp: Float = 0f,
    val translationX: Float = 0f,
)
