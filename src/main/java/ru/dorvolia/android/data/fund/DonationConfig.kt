/*
 * Holds parsed donation settings: minimum amounts, quick amounts, payment provider lists for each
 * single or recurring and Russia or abroad combination, bank detail rows, optional QR data and
 * payment purposes keyed by target id.
 */
package ru.dorvolia.android.data.fund

import kotlin.Pair

data class DonationConfig(
    val generalId: Long,
    val minimumSingle: Int,
    val minimumRecurring: Int,
    val quickAmounts: List<Int>,
    val requiringEmail: Set<Long>,
    val singleRussia: List<String>,
    val singleAbroad: List<String>,
    val recurringRussia: List<String>,
    val recurringAbroad: List<String>,
    val bankRussia: List<Pair<String, String>>,
    val bankAbroad: List<Pair<String, String>>,
    val bankQr: BankQrDefinition? = null,
    val generalBankPurpose: String? = null,
    val defaultBankPurpose: String? = null,
    val bankPurposes: Map<Long, String> = emptyMap(),
    val minimumSeparationAmountRub: Int = 50,
) {
    /**
     * Recurring is checked first, so recurring with abroad gives recurringAbroad, and both false
     * gives singleRussia.
     */
    fun providers(recurring: Boolean, abroad: Boolean): List<String> =
        if (recurring && abroad) recurringAbroad else if (recurring) recurringRussia else if (abroad) singleAbroad else singleRussia
}
