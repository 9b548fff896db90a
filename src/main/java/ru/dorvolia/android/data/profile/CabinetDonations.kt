/*
 * One page of donations with count, total and paging fields.
 */
package ru.dorvolia.android.data.profile

data class CabinetDonations(
    val items: List<CabinetDonation>,
    val count: Int,
    val totalAmount: Double,
    val nextOffset: Int,
    val hasMore: Boolean
) : CabinetData
