/*
 * Starts a donation checkout. It records a create event, asks the API for a payment URL, and then
 * either returns that URL for in-app display or opens it in a browser. A second event then records
 * whether the launch worked. Any failure becomes a Failed result with a message the user can read,
 * instead of an exception.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import java.util.concurrent.CancellationException
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.fund.DonationApi
import ru.dorvolia.android.data.fund.DonationPayment
import ru.dorvolia.android.data.network.ApiResult

object DonationLaunch {
    suspend fun start(
        context: Context,
        api: DonationApi,
        payment: DonationPayment,
    ): DonationLaunchResult {
        // A CancellationException is rethrown so coroutine cancellation propagates, and the
        // browser event is then skipped. Any other exception, including one from telemetry,
        // becomes a generic Failed result.
        val outcome = try {
            AppTelemetry.track(
                AnalyticsEvent.DONATION_ACTION,
                AnalyticsProperties(
                    action = AnalyticsAction.CREATE,
                    enabled = payment.recurring,
                ),
            )
            startBrowserCheckout(context, api, payment)
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            DonationLaunchResult.Failed("Не удалось открыть страницу оплаты.")
        }
        // success is true for both Opened and InApp. Only Failed counts as unsuccessful.
        AppTelemetry.track(
            AnalyticsEvent.DONATION_ACTION,
            AnalyticsProperties(
                action = AnalyticsAction.BROWSER,
                success = outcome !is DonationLaunchResult.Failed,
            ),
        )
        return outcome
    }

    private fun startBrowserCheckout(
        context: Context,
        api: DonationApi,
        payment: DonationPayment,
    ): DonationLaunchResult {
        // On an API failure, the message from ApiResult is passed on unchanged.
        return when (val urlResult = api.paymentUrl(payment)) {
            is ApiResult.Success -> {
                // SBP checkout is shown inside the app instead of the browser.
                if (payment.provider == "sbp") {
                    DonationLaunchResult.InApp(urlResult.value)
                } else if (DonationBrowser.open(context, urlResult.value)) {
                    DonationLaunchResult.Opened
                } else {
                    DonationLaunchResult.Failed("Не удалось открыть браузер. Платёж не был отправлен.")
                }
            }
            is ApiResult.Failure ->
                DonationLaunchResult.Failed(urlResult.message)
        }
    }
}
