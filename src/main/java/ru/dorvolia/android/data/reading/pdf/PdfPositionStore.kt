package ru.dorvolia.android.data.reading.pdf

// NaN and infinite values fall back instead of being clamped.
internal fun Float.safe(min: Float, max: Float, fallback: Float = 0f) =
    if (kotlin.math.abs(this) <= Float.MAX_VALUE) coerceIn(min, max) else fallback
