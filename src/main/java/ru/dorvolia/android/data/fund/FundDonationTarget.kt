/*
 * Describes a donation recipient with its title, optional purpose, suggested quickAmounts and
 * separation flag, where available defaults to true.
 */
package ru.dorvolia.android.data.fund

data class FundDonationTarget(
    val recipientId: Long,
    val title: String,
    val purpose: String?,
    val quickAmounts: List<Int>,
    val acceptSeparation: Boolean,
    val available: Boolean = true,
) {
    /**
     * general is one shared instance, titled for helping the fund, with acceptSeparation false and
     * available left at true.
     */
    companion object {
        /**
         * general has recipientId 0, a null purpose and an empty quickAmounts list.
         */
        val general = FundDonationTarget(
            recipientId = 0,
            title = "Помочь фонду",
            purpose = null,
            quickAmounts = emptyList(),
            acceptSeparation = false,
        )
    }
}
