package ru.dorvolia.android.data.reading

/**
 * Equality compares all four fields, characterOffset included.
 */
data class ReaderAnchor(
    val paragraphIndex: Int,
    val fraction: Float,
    val fingerprint: String,
    // -1 when no character offset is known
    val characterOffset: Int = -1,
)
