package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.ui.navigation.SiteLinks

// Fund cards carry the recipient id after this prefix, e.g. "fond-recipient:42".
private const val FUND_ITEM_PREFIX = "fond-recipient:"

private fun HomeItem.fundCampaignId(): Long? =
    id.takeIf { section == "fond" }?.removePrefix(FUND_ITEM_PREFIX)?.toLongOrNull()?.takeIf { it > 0L }

/** Opens a site link in the app (or the browser); a link that cannot be opened shows a snackbar. */
internal fun open(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, url: String?) {
    if (url.isNullOrBlank() || !SiteLinks.open(context, url)) {
        scope.launch { snackbar.showSnackbar("Не удалось открыть страницу. Попробуйте ещё раз.") }
    }
}

/** A work opens its page, a fund card its campaign; anything else opens its web link. */
internal fun openItem(
    onWork: (Long) -> Unit,
    onFundCampaign: (Long) -> Unit,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    item: HomeItem,
) {
    val workId = item.workId
    val campaignId = item.fundCampaignId()
    when {
        workId != null -> onWork(workId)
        campaignId != null -> onFundCampaign(campaignId)
        else -> open(context, scope, snackbar, item.webUrl)
    }
}

/** Card quick actions: read opens the book format choice, listen and watch start playback. */
internal fun actOnItem(
    onReadWork: (Long) -> Unit,
    onPlayWork: (Long, HomeContentAction) -> Unit,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    onWork: (Long) -> Unit,
    onFundCampaign: (Long) -> Unit,
    item: HomeItem,
    action: HomeContentAction,
) {
    // Items without a work (articles, fund cards) just open.
    val workId = item.workId ?: return openItem(onWork, onFundCampaign, context, scope, snackbar, item)
    when (action) {
        HomeContentAction.READ -> onReadWork(workId)
        HomeContentAction.LISTEN, HomeContentAction.WATCH -> onPlayWork(workId, action)
    }
}

/**
 * Donate from a fund card: loads the campaign and fills the donation states, which open the
 * donation sheet. A failure is reported in the snackbar.
 */
internal fun donateTo(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    recurringDonation: MutableState<Boolean>,
    donationCampaign: MutableState<FundCampaign?>,
    donationTarget: MutableState<FundDonationTarget?>,
    item: HomeItem,
) {
    val id = item.fundCampaignId()
    if (id == null) {
        scope.launch { snackbar.showSnackbar("Не удалось открыть пожертвование.") }
        return
    }
    scope.launch {
        when (val result = FundApi().campaign(id)) {
            is ApiResult.Success -> {
                val campaign = result.value.campaign
                if (!campaign.canDonate) {
                    snackbar.showSnackbar("Сбор сейчас не принимает пожертвования.")
                    return@launch
                }
                recurringDonation.value = false
                donationCampaign.value = campaign
                donationTarget.value = campaign.donation
            }
            is ApiResult.Failure -> snackbar.showSnackbar(result.message)
        }
    }
}
