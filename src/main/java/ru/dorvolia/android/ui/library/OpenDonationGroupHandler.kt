/*
 * Opens the given donation group by delegating to the donation history view model.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.profile.DonationHistoryGroup

internal class OpenDonationGroupHandler(
    private val viewModel: DonationHistoryViewModel,
) : (DonationHistoryGroup) -> Unit {
    override fun invoke(p0: DonationHistoryGroup) = viewModel.open(p0)
}
