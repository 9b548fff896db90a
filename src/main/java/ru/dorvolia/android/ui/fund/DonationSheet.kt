/*
 * Shows a donation bottom sheet for one recipient. It loads the donation config, asks the server
 * for a debounced quote whenever the quote-affecting form fields change, and on pay passes the
 * built payment to DonationLaunch. DonationFormState holds the entered values, quote, error and
 * submitting flag, and DonationForm reads and updates it. The launch result either closes the
 * sheet, swaps the form for an in-app checkout page, or shows an error. While a submission runs,
 * the sheet cannot be dismissed or swiped away.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.dorvolia.android.data.fund.DonationApi
import ru.dorvolia.android.data.fund.DonationConfig
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Donation sheet pinned to a *specific* recipient.
 * Pre-fills the amount and loads the donation config. */
@Composable
fun DonationSheet(
    target: FundDonationTarget,
    initialAmount: Int? = null,
    initialRecurring: Boolean = false,
    campaign: FundCampaign? = null,
    /** The item's own support-usage paragraph, shown instead of the campaign's subtitle.
     * `null` or blank → the campaign one. */
    supportUsage: String? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse the same API instances instead of building new ones.
    val fundApi = remember { FundApi() }
    val donationApi = remember { DonationApi() }
    // A different recipient must not reuse the previous recipient's entered/quoted state.
    val form = remember(target.recipientId) { DonationFormState(initialAmount, initialRecurring) }

    var config by remember { mutableStateOf<DonationConfig?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Reload counter: it keys the config effect below, so incrementing it refetches the config.
    var attempts by remember { mutableIntStateOf(0) }
    var checkoutUrl by remember { mutableStateOf<String?>(null) }

    // Runs on entry and again after each reload. A failure sets loadError but leaves any config
    // loaded earlier in place.
    LaunchedEffect(attempts) {
        loadError = null
        when (val c = fundApi.donationConfig()) {
            is ApiResult.Success -> config = c.value
            is ApiResult.Failure -> loadError = c.message
        }
    }

    // Debounced server quote, keyed by the quote-affecting fields only.
    val quoteInput = config?.let { form.quoteInput(it) }
    // A change in quoteInput cancels the running block, so a quote request is only sent after 350
    // ms with no further changes. Fields outside quoteInput never trigger a requote.
    LaunchedEffect(quoteInput) {
        // Clears the old quote first so a price for outdated input is never shown. quotedInput
        // later records which input the new quote belongs to.
        form.quote = null; form.quotedInput = null; form.error = null
        // No config yet means no quote input, so nothing is requested.
        if (quoteInput == null) return@LaunchedEffect
        delay(350)
        when (val q = donationApi.quote(
            quoteInput.amount,
            quoteInput.recurring,
            quoteInput.provider,
            quoteInput.foundationSupport,
        )) {
            is ApiResult.Success -> { form.quote = q.value; form.quotedInput = quoteInput }
            is ApiResult.Failure -> form.error = q.message
        }
    }

    // Returning false while submitting blocks swipe and programmatic hiding of the sheet.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !form.submitting },
    )
    val surface = DorvoliaColors.surface
    val sheetScrim = DorvoliaColors.sheetScrim
    AppBottomSheet(
        onDismissRequest = { if (!form.submitting) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = surface,
        scrimColor = sheetScrim,
    ) {
        // Nothing shown here resets checkoutUrl to null, so once set, the checkout replaces the
        // form for the life of this composition.
        val inAppUrl = checkoutUrl
        if (inAppUrl != null) {
            SbpPaymentContent(url = inAppUrl, onDismiss = onDismiss)
        } else {
            val onSubmit = submit@{
                val cfg = config ?: return@submit
                // Submitting does nothing when the config is missing or the form cannot build a
                // payment.
                val payment = form.payment(target, cfg) ?: return@submit
                form.error = null
                // This flag also locks the sheet through the two dismiss guards above.
                form.submitting = true
                scope.launch {
                    try {
                        when (val r = DonationLaunch.start(context, donationApi, payment)) {
                            // Opened outside the app — close the sheet.
                            DonationLaunchResult.Opened -> onDismiss()
                            // Render the checkout in the sheet.
                            is DonationLaunchResult.InApp -> checkoutUrl = r.url
                            is DonationLaunchResult.Failed -> form.error = r.message
                        }
                    } finally {
                        // Runs on success, failure, exception or cancellation, so the sheet never
                        // stays locked.
                        form.submitting = false
                    }
                }
            }
            DonationForm(
                target = target,
                config = config,
                form = form,
                loadError = loadError,
                onReload = { attempts++ },
                onPay = onSubmit,
                supportUsage = supportUsage?.takeIf { it.isNotBlank() } ?: campaign?.subtitle,
            )
        }
    }
}
