/*
 * A page of items plus the offset and flag for fetching more.
 */
package ru.dorvolia.android.data.profile

data class DonationHistoryPage<T>(
    val items: List<T>,
    val nextOffset: Int,
    val hasMore: Boolean,
)
