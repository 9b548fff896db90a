/*
 * Holds one donation request: recipient, amount, payment options, payer details and consent flags,
 * with the limits on the payer's text fields kept in the companion.
 */
package ru.dorvolia.android.data.fund

/**
 * amountKopeks defaults to amountRub times 100 as a Long, so 500 becomes 50000 without Int
 * overflow.
 */
data class DonationPayment(
    val recipientId: Long,
    val amountRub: Int,
    val recurring: Boolean,
    val provider: String,
    val period: String,
    val payerName: String,
    val email: String,
    val comment: String,
    val separate: Boolean,
    val subscribeNews: Boolean,
    val agreementAccepted: Boolean,
    val foundationSupport: Boolean = false,
    val baseAmountRub: Int = amountRub,
    val compensateCommission: Boolean = false,
    val amountKopeks: Long = amountRub * 100L,
) {
    companion object {
        const val APP_COMMENT_MARK = "через мобильное приложение"
        const val MAX_NAME_LENGTH = 100
        const val MAX_EMAIL_LENGTH = 200
        const val MAX_COMMENT_LENGTH = 171
    }
}
