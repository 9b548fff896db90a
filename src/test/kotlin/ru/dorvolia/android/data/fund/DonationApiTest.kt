/*
 * Checks DonationApi's quote and payment-link rules, and one FundJson parsing rule. quote is a
 * suspend call whose refusals must pass the server's reason through as the Failure message.
 * paymentUrl is called outside any coroutine: it validates a DonationPayment and builds the query
 * URL. FundJson.detail parses a campaign from a literal JSONObject.
 */
package ru.dorvolia.android.data.fund

import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class DonationApiTest {
    private val api = DonationApi()

    @Test
    fun quoteRefusalsCarryTheServerReason() = runBlocking {
        // Each refusal's message is compared word for word with the expected text. The first
        // refusal is for an amount of 50, below the minimum; the second is for the same method
        // with the flag set to true.
        assertEquals("Минимальная сумма — 100 ₽.", (api.quote(50, false, "sbp") as ApiResult.Failure).message)
        assertEquals("Этот способ оплаты недоступен.", (api.quote(500, true, "sbp") as ApiResult.Failure).message)
        // With foundationSupport set, the charge may cover the fees: chargedKopeks must exceed
        // donationKopeks while baseRub stays at the 1000 requested.
        val quote = (api.quote(1000, false, "yookassa", foundationSupport = true) as ApiResult.Success).value
        assertEquals(1000, quote.baseRub)
        assertTrue(quote.canCompensate && quote.chargedKopeks > quote.donationKopeks)
    }

    @Test
    fun paymentLinkRulesForRecurringDonations() {
        // The values are positional. base is a recurring "everyMonth" payment with an empty email
        // and 50_000 kopeks, and the missing email alone makes its link fail.
        val base = DonationPayment(1, 500, true, "yookassa", "everyMonth", "", "", "", false, false, true, false, 500, false, 50_000)
        assertTrue(api.paymentUrl(base) is ApiResult.Failure)
        // Even with an email, a different provider is refused, and so is another provider combined
        // with the period every3Months.
        assertTrue(api.paymentUrl(base.copy(email = "a@b.example", provider = "uniteller")) is ApiResult.Failure)
        assertTrue(api.paymentUrl(base.copy(email = "a@b.example", provider = "stripe", period = "every3Months")) is ApiResult.Failure)
        // 50_050 kopeks is sent as rubles with a dot: 50_050 / 100 = 500.5, with no trailing zero.
        val url = URI((api.paymentUrl(base.copy(email = "a@b.example", amountKopeks = 50_050)) as ApiResult.Success).value)
        // The raw query is split by hand, so the values stay percent-encoded until the comment is
        // decoded below.
        val query = url.rawQuery.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals("/fond/payment/create-payment", url.path)
        // base's provider value is sent under a different paymentSystem name.
        assertEquals("yoomoney", query["paymentSystem"])
        assertEquals("500.5", query["amount"])
        assertEquals("everyMonth", query["period"])
        assertEquals("через мобильное приложение", java.net.URLDecoder.decode(query["comment"], "UTF-8"))
    }

    @Test
    fun aCampaignWhoseDonationOmitsAvailabilityKeepsItsDonating() {
        // The donation object carries only recipientId and no availability field; with the status
        // active, the campaign must still count as open for donations.
        val detail = FundJson.detail(JSONObject("""{"data":{"id":7,"title":"T","status":{"code":"active"},"donation":{"recipientId":7}}}"""))!!
        assertTrue(detail.campaign.canDonate)
    }
}
