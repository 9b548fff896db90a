/*
 * Wraps donateTo as a (HomeItem) -> Unit object. It holds the coroutine scope, the snackbar host
 * and three mutable states, so a caller hands over just one item.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.home.HomeItem

private class DonateToAction(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val recurringDonationState: MutableState<Boolean>,
    private val donationCampaignState: MutableState<FundCampaign?>,
    private val donationTargetState: MutableState<FundDonationTarget?>,
) : (HomeItem) -> Unit {
    /**
     * Every call passes the same MutableState instances, so whoever reads those states sees any
     * write donateTo makes to them.
     */
    override fun invoke(item: HomeItem) =
        donateTo(
            scope,
            snackbar,
            recurringDonationState,
            donationCampaignState,
            donationTargetState,
            item,
        )
}
