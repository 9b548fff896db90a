/*
 * Turns fund campaign and payment data into Russian display text: ruble amounts, dates, a status
 * label and a payment caption, all using one shared ru-RU locale.
 */
package ru.dorvolia.android.ui.fund

import java.text.NumberFormat
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundPayment

private val fundLocale: Locale = Locale.forLanguageTag("ru-RU")

/**
 * Groups digits by the Russian locale and keeps at most two fraction digits, so 1234.5 becomes "1
 * 234,5 ₽".
 */
internal fun fundExactMoney(amount: Double): String {
    val format = NumberFormat.getNumberInstance(fundLocale)
    format.maximumFractionDigits = 2
    return "${format.format(amount)} ₽"
}

/**
 * With time set, the value must be a full ISO instant, shown in the device time zone; otherwise
 * only its first ten characters are parsed as an ISO date. Blank input or a parse failure gives
 * null.
 */
internal fun fundDate(value: String?, time: Boolean = false): String? = try {
    if (value.isNullOrBlank()) null
    else if (time) {
        DateTimeFormatter.ofPattern("d MMM, HH:mm", fundLocale)
            .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
    } else {
        LocalDate.parse(value.take(10)).format(
            DateTimeFormatter.ofPattern("d MMMM yyyy", fundLocale),
        )
    }
} catch (_: DateTimeException) {
    null
}

/**
 * The checks run in order, so a memory campaign wins even while donations are open, and archive
 * applies only once donating is closed.
 */
internal fun fundCampaignStatus(campaign: FundCampaign): String = when {
    campaign.status == "memory" -> "Мы помним"
    campaign.canDonate && campaign.kind == "program" -> "Программа фонда"
    campaign.canDonate -> "Нужна ваша помощь"
    campaign.status == "archive" -> "Им помогли"
    else -> "Сбор завершён"
}

/**
 * Any type other than expense or transfer is captioned as a donation.
 */
internal fun fundPaymentCaption(payment: FundPayment): String = when (payment.type) {
    "expense" -> "Расход на помощь"
    "transfer" -> if (payment.outgoing) {
        payment.recipientTitle?.let { "Перевод на: $it" } ?: "Исходящий перевод"
    } else {
        payment.payerRecipientTitle?.let { "Перевод от: $it" } ?: "Входящий перевод"
    }
    else -> if (payment.shared) "Разделённое пожертвование" else "Пожертвование"
}
