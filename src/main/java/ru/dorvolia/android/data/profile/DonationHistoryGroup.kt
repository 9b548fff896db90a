/*
 * One recipient's donation summary; a null recipientId is the shared "general" bucket.
 */
package ru.dorvolia.android.data.profile

data class DonationHistoryGroup(
    val recipientId: Long?,
    val title: String,
    val imageUrl: String?,
    val count: Int,
    val totalAmount: Double,
    val lastDate: String?,
) {
    val key: String get() = recipientId?.toString() ?: "general"
}
