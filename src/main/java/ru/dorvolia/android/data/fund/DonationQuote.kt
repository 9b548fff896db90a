/*
 * Pairs a base and a charged rouble amount, and each kopek field defaults to its rouble amount
 * times 100L, so 250 becomes 25000.
 */
package ru.dorvolia.android.data.fund

data class DonationQuote(
    val baseRub: Int,
    val chargedRub: Int,
    val canCompensate: Boolean,
    val label: String,
    val donationKopeks: Long = baseRub * 100L,
    val chargedKopeks: Long = chargedRub * 100L,
    val foundationSupport: Boolean = false,
)
