/*
 * Requests donation quotes and builds payment links for a fund. quote posts the amount, payment
 * kind, provider and support flag as JSON through SafeApiClient, then maps the reply to a
 * DonationQuote with DonationJson. paymentUrl makes no network call: it checks a DonationPayment
 * against fixed rules and the configured origin, then encodes the payment as a query string.
 * Rejections come back as ApiResult.Failure with a user-facing message. The two methods share only
 * the constructor's client and paymentOrigin.
 */
package ru.dorvolia.android.data.fund

import java.math.BigDecimal
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class DonationApi(
    private val client: SafeApiClient = SafeApiClient(),
    private val paymentOrigin: String = "https://fund.example",
) {
    /**
     * A client Failure is returned unchanged. A successful reply that DonationJson.quote maps to
     * null becomes a Failure asking the user to retry.
     */
    suspend fun quote(
        amount: Int,
        recurring: Boolean,
        provider: String,
        foundationSupport: Boolean = false,
    ): ApiResult<DonationQuote> {
        val body = JSONObject()
            .put("amountRub", amount)
            .put("kind", if (recurring) "recurring" else "single")
            .put("provider", provider)
            .put("foundationSupport", foundationSupport)
        return when (val result = client.postObject("/api/app/v1/fund/donation-quote", body)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> DonationJson.quote(
                result.value,
                amount,
                provider,
                foundationSupport,
            )?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Не удалось проверить сумму оплаты. Попробуйте ещё раз.")
        }
    }

    /**
     * The checks run in order, and the first one that fails returns its own message, so later
     * rules are never reached for that payment.
     */
    fun paymentUrl(payment: DonationPayment): ApiResult<String> {
        if (
            payment.recipientId <= 0L ||
            payment.amountRub <= 0 ||
            !payment.agreementAccepted ||
            payment.amountKopeks <= 0L ||
            payment.baseAmountRub <= 0 ||
            payment.payerName.length > 100 ||
            payment.email.length > 200 ||
            payment.comment.length > 171
        ) {
            return ApiResult.Failure("Проверьте данные пожертвования и согласие с условиями.", false)
        }
        val provider = payment.provider
        // Any provider outside the five listed is refused, and recurring payments are allowed only
        // through yookassa or stripe.
        if (
            provider !in setOf("sbp", "uniteller", "yookassa", "paypal", "stripe") ||
            (payment.recurring && provider !in setOf("yookassa", "stripe"))
        ) {
            return ApiResult.Failure("Этот способ оплаты недоступен через общий маршрут.", false)
        }
        // A recurring payment needs a listed period and a non-blank email, and stripe accepts only
        // everyMonth.
        if (
            payment.recurring &&
            (
                payment.period !in setOf("everyWeek", "everyMonth", "every3Months", "every6Months") ||
                    (provider == "stripe" && payment.period != "everyMonth") ||
                    payment.email.isBlank()
                )
        ) {
            return ApiResult.Failure("Проверьте период и email регулярного пожертвования.", false)
        }
        if (payment.subscribeNews && payment.email.isBlank()) {
            return ApiResult.Failure("Для подписки на новости проекта укажите email.", false)
        }
        // A malformed origin becomes null so that the check below rejects it instead of throwing.
        val origin = try {
            URI(paymentOrigin)
        } catch (e: Exception) {
            null
        }
        // Only the bare https origin of the payment host is accepted.
        if (
            origin == null ||
            origin.scheme != "https" ||
            origin.host != "fund.example" ||
            origin.rawUserInfo != null ||
            origin.port != -1 ||
            origin.rawQuery != null ||
            origin.rawFragment != null ||
            origin.rawPath !in setOf("", "/")
        ) {
            return ApiResult.Failure("Недопустимый адрес платёжного сервера.", false)
        }
        // linkedMapOf keeps insertion order, so parameters appear in the query in the order they
        // are added. For the amount, 150050 kopeks gives 1500.50, which is stripped to "1500.5",
        // and 150000 gives "1500".
        val fields = linkedMapOf(
            "dorvoliaAppReturn" to "1",
            "recipientId" to payment.recipientId.toString(),
            "paymentKind" to if (payment.recurring) "recurring" else "single",
            "amount" to BigDecimal.valueOf(payment.amountKopeks, 2).stripTrailingZeros().toPlainString(),
            "paymentSystem" to when {
                // A recurring yookassa payment is sent under the name "yoomoney".
                payment.recurring && provider == "yookassa" -> "yoomoney"
                else -> provider
            },
            "separatePayment" to if (payment.separate) "1" else "0",
            "agreementTerms" to "1",
        )
        // baseAmount and compensateCommission are sent only together with the foundationSupport
        // flag.
        if (payment.foundationSupport) {
            fields += "foundationSupport" to "1"
            fields += "baseAmount" to payment.baseAmountRub.toString()
            fields += "compensateCommission" to if (payment.compensateCommission) "1" else "0"
        }
        if (payment.subscribeNews) fields += "subscribeNews" to "1"
        if (payment.email.isNotBlank()) fields += "email" to payment.email.trim()
        if (payment.payerName.isNotBlank()) fields += "payerName" to payment.payerName.trim()
        // A comment is always sent. For example, "  спасибо " becomes "спасибо — через мобильное
        // приложение", and a blank comment leaves only the suffix.
        val comment = payment.comment.trim().takeIf(String::isNotEmpty)
        fields += "comment" to (
            comment
                ?.let { "$it — через мобильное приложение" }
                ?: "через мобильное приложение"
            )
        if (payment.recurring) fields += "period" to payment.period
        // URLEncoder applies form encoding, so a space becomes "+" and Cyrillic text becomes
        // percent-escaped UTF-8 bytes.
        val query = fields.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        // paymentOrigin is inserted as given, and the check above allows it only with an empty
        // path or "/".
        return ApiResult.Success("$paymentOrigin/fond/payment/create-payment?$query")
    }
}
