package ru.dorvolia.android.ui.library

/**
 * Retries loading the donation groups through the view model.
 */
private class RetryDonationGroupsHandler(
    private val viewModel: DonationHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryGroups()
}
