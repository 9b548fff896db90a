/*
 * Computes a per-page visual effect for the home carousel from how far a page has been dragged.
 * The offset is clamped to -1..1 and its absolute size shrinks the first two factors linearly.
 * Pages 0 and 2 also pass a translationX signed by drag direction, and pages 1 and 3 to 7 pass a
 * third value that ignores direction. For example, page 0 at offset -0.5 gives 0.991, 0.95 and
 * translationX -6.
 */
package ru.dorvolia.android.ui.home

import kotlin.math.abs

fun homeSlideMotion(page: Int, signedOffset: Float, animationsEnabled: Boolean): HomeSlideMotion {
    if (!animationsEnabled || !signedOffset.isFinite()) return HomeSlideMotion()
    val distance = signedOffset.coerceIn(-1f, 1f)
    val amount = abs(distance)
    if (amount == 0f) return HomeSlideMotion()
    return when (page) {
        0 -> HomeSlideMotion(1f - amount * 0.018f, 1f - amount * 0.100f, translationX = distance * 12f)
        1 -> HomeSlideMotion(1f - amount * 0.035f, 1f - amount * 0.160f, amount * 10f)
        2 -> HomeSlideMotion(1f - amount * 0.030f, 1f - amount * 0.080f, translationX = distance * 24f)
        3 -> HomeSlideMotion(1f - amount * 0.022f, 1f - amount * 0.140f, -amount * 8f)
        4 -> HomeSlideMotion(1f - amount * 0.028f, 1f - amount * 0.120f, -amount * 6f)
        5 -> HomeSlideMotion(1f - amount * 0.020f, 1f - amount * 0.150f, amount * 8f)
        6 -> HomeSlideMotion(1f - amount * 0.032f, 1f - amount * 0.110f, -amount * 10f)
        7 -> HomeSlideMotion(1f - amount * 0.025f, 1f - amount * 0.130f, amount * 6f)
        else -> HomeSlideMotion()
    }
}
