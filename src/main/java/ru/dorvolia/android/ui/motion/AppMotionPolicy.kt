package ru.dorvolia.android.ui.motion

/**
 * True only when decorative motion is allowed; several conditions clear it.
 */
data class AppMotionPolicy(
    val decorative: Boolean,
)
