/*
 * Holds unavailable work ids plus a possibly null notice per id.
 */
package ru.dorvolia.android.data.media

data class MediaWorkAvailability(
    val unavailableIds: Set<Long>,
    val notices: Map<Long, String?> = emptyMap(),
)
