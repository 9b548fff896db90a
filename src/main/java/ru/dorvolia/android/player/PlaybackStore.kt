package ru.dorvolia.android.player

/**
 * Needs a positive updatedAt, non-negative time and duration, and kind empty, "audio" or "video".
 */
internal fun FilePosition.validPosition(): Boolean =
    updatedAt > 0L && time >= 0L && duration >= 0L && kind in setOf("", "audio", "video")
