/*
 * Holds a coroutine scope, a snackbar and three mutable states so that a one-argument item
 * callback can pass them all, with the item, to donateTo.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.home.HomeItem

internal class DonateItem(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val recurringDonation: MutableState<Boolean>,
    private val donationCampaign: MutableState<FundCampaign?>,
    private val donationTarget: MutableState<FundDonationTarget?>,
) : (HomeItem) -> Unit {
    override fun invoke(item: HomeItem) {
    donateTo(scope, snackbar, recurringDonation, donationCampaign, donationTarget, item)
    }
}
