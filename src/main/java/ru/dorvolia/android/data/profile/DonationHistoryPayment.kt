/*
 * One donation with its amount, optional text fields and two flags.
 */
package ru.dorvolia.android.data.profile

data class DonationHistoryPayment(
    val id: Long,
    val amount: Double,
    val date: String?,
    val description: String?,
    val recurring: Boolean,
    val separated: Boolean,
)
