/*
 * Holds one fund campaign and derives its finished state and its donation eligibility from the
 * status string and the donation target.
 */
package ru.dorvolia.android.data.fund

data class FundCampaign(
    val id: Long,
    val kind: String,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    val imageUrl: String?,
    val region: String?,
    val money: FundMoney,
    val donation: FundDonationTarget,
    val status: String,
    val urgentLabel: String?,
    val webUrl: String?,
) {
    val isMemory get() = status == "memory"

    /**
     * The memory status counts as finished too, so a memory campaign can never take donations.
     */
    val isFinished get() = status in setOf("completed", "goal_reached", "archive", "memory")

    /**
     * Пожертвование возможно только при доступной цели с известным
     * получателем и для незавершённого сбора.
     */
    val canDonate get() = donation.available && donation.recipientId > 0 && !isFinished
}
