/*
 * Calls retryPayments on the donation history view model for the given group.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.profile.DonationHistoryGroup

internal class RetryDonationPaymentsHandler(
    private val viewModel: DonationHistoryViewModel,
) : (DonationHistoryGroup) -> Unit {
    override fun invoke(p0: DonationHistoryGroup) = viewModel.retryPayments(p0)
}
