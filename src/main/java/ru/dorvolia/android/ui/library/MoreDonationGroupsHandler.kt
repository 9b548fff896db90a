/*
 * Asks the donation history view model for more groups.
 */
package ru.dorvolia.android.ui.library

internal class MoreDonationGroupsHandler(
    private val viewModel: DonationHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.moreGroups()
}
