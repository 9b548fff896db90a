package ru.dorvolia.android.data.library

/**
 * Legacy library contents offered for import, with the skipped count.
 */
data class LegacyLibraryPreview(
    val fingerprint: String,
    val items: List<LibraryItem>,
    val skipped: Int,
    val media: LegacyMediaPreview = LegacyMediaPreview(),
)
