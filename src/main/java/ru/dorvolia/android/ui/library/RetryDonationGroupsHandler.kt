/*
 * Calls retryGroups on the donation history view model.
 */
package ru.dorvolia.android.ui.library

internal class RetryDonationGroupsHandler(
    private val viewModel: DonationHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryGroups()
}
