/*
 * Holds the Compose-observable fields of a donation form and derives from them, for a
 * FundDonationTarget and a DonationConfig rule, the recipient, the payment provider, the minimum
 * amount and the input for a price quote. validationError runs its checks in a fixed order and
 * returns the first message that applies. currentQuote accepts the stored quote only while
 * quotedInput equals the input quoteInput builds from the current fields. payment builds a
 * DonationPayment only after acceptance, a passing validation and a matching quote.
 */
package ru.dorvolia.android.ui.fund

import android.util.Patterns

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ru.dorvolia.android.data.fund.DonationConfig
import ru.dorvolia.android.data.fund.DonationPayment
import ru.dorvolia.android.data.fund.DonationQuote
import ru.dorvolia.android.data.fund.FundDonationTarget

/** Состояние формы пожертвования и её проверка. */
class DonationFormState(initialAmount: Int?, initialRecurring: Boolean) {
    var recurring by mutableStateOf(initialRecurring)
    var abroad by mutableStateOf(false)
    var bank by mutableStateOf(false)
    var period by mutableStateOf("everyMonth")
    /**
     * A null or non-positive initial amount falls back to 1000. The amount is kept as text so the
     * field can hold input that does not parse.
     */
    var amount by mutableStateOf((initialAmount?.takeIf { it > 0 } ?: 1000).toString())
    /**
     * This is only a preference: selectedProvider swaps it for the first provider the rule offers
     * when the rule does not offer it.
     */
    var provider by mutableStateOf(if (initialRecurring) "yookassa" else "sbp")
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var comment by mutableStateOf("")
    var separate by mutableStateOf(false)
    var subscribeNews by mutableStateOf(false)
    var accepted by mutableStateOf(false)
    var compensate by mutableStateOf(false)
    var foundationSupport by mutableStateOf(false)
    var quote by mutableStateOf<DonationQuote?>(null)
    /**
     * Records the input the stored quote was computed for, and currentQuote compares it with the
     * current input.
     */
    var quotedInput by mutableStateOf<DonationQuoteInput?>(null)
    var error by mutableStateOf<String?>(null)
    var validationShown by mutableStateOf(false)
    var submitting by mutableStateOf(false)

    /**
     * Null for blank or non-numeric text, such as "1 000".
     */
    val amountNumber get() = amount.toIntOrNull()
    /**
     * A target id of 0 or below falls back to the rule's general recipient.
     */
    fun recipientId(target: FundDonationTarget, rule: DonationConfig) =
        target.recipientId.takeIf { it > 0 } ?: rule.generalId

    fun selectedProvider(rule: DonationConfig): String? {
        val providers = rule.providers(recurring, abroad)
        // Returns null when the rule offers no provider for the current recurring and abroad
        // combination.
        return provider.takeIf { it in providers } ?: providers.firstOrNull()
    }

    /**
     * With separation on, the amount must exceed the separation threshold. For example, a single
     * minimum of 100 and a threshold of 500 give a minimum of 501.
     */
    fun minimum(rule: DonationConfig) = maxOf(
        if (recurring) rule.minimumRecurring else rule.minimumSingle,
        if (separate) rule.minimumSeparationAmountRub + 1 else 0,
    )

    /**
     * Unparsed text counts as 0 here, so it always fails when separation is on.
     */
    fun separationAmountError(rule: DonationConfig) = "Для разделения основная сумма пожертвования должна быть больше ${rule.minimumSeparationAmountRub} ₽."
        .takeIf { separate && (amountNumber ?: 0) <= rule.minimumSeparationAmountRub }

    fun needsEmail(target: FundDonationTarget, rule: DonationConfig) =
        recurring || subscribeNews || rule.requiringEmail.contains(recipientId(target, rule))

    /**
     * A blank email passes here, and needsEmail decides whether one is required.
     */
    fun emailValid() = email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /**
     * Null when the amount is missing or below the minimum, when no provider is available, or when
     * bank transfer is chosen.
     */
    fun quoteInput(rule: DonationConfig): DonationQuoteInput? = amountNumber?.takeIf { it >= minimum(rule) }?.let {
        val selected = selectedProvider(rule) ?: return null
        // Банковский перевод идёт по реквизитам, расчёт суммы для него не нужен.
        if (bank) return null
        DonationQuoteInput(it, recurring, selected, foundationSupport)
    }

    /**
     * Also checks the quote's own baseRub and foundationSupport, so a quote for 1000 is dropped
     * once the amount becomes 1500.
     */
    fun currentQuote(rule: DonationConfig) = quote.takeIf {
        it != null && quotedInput != null && quotedInput == quoteInput(rule) &&
            it.baseRub == amountNumber && it.foundationSupport == foundationSupport
    }

    fun validationError(target: FundDonationTarget, rule: DonationConfig): String? {
        if (bank) return "Для перевода через банк используйте реквизиты или QR-код."
        if (recipientId(target, rule) <= 0) return "Не удалось определить получателя пожертвования. Откройте форму заново."
        val parsed = amountNumber ?: return "Укажите сумму пожертвования в рублях."
        separationAmountError(rule)?.let { return it }
        if (parsed < minimum(rule)) return if (recurring) "Минимальная сумма регулярного пожертвования: ${minimum(rule)} ₽." else "Минимальная сумма пожертвования: ${minimum(rule)} ₽."
        if (name.length > 100) return "Сократите имя до 100 символов."
        if (comment.length > 171) return "Сократите комментарий до 171 символов."
        if (email.length > 200 || !emailValid()) return "Введите корректный email."
        if (needsEmail(target, rule) && email.isBlank()) {
            return if (recurring) "Для регулярного пожертвования укажите email: он нужен для управления подпиской."
            else if (subscribeNews) "Для подписки на новости проекта укажите email."
            else "Для этого пожертвования необходимо указать email."
        }
        if (selectedProvider(rule) == null) return "Для выбранного вида пожертвования нет доступного способа оплаты."
        // When every field passes but no matching quote exists, submission stays blocked, and the
        // message is the last error or a request to wait.
        return if (currentQuote(rule) == null) error ?: "Проверяем сумму оплаты. Нажмите ещё раз через несколько секунд." else null
    }

    fun canSubmit(target: FundDonationTarget, rule: DonationConfig) = !submitting && validationError(target, rule) == null

    fun payment(target: FundDonationTarget, rule: DonationConfig): DonationPayment? {
        if (!accepted || !canSubmit(target, rule)) return null
        val verifiedQuote = currentQuote(rule) ?: return null
        val currentProvider = selectedProvider(rule) ?: return null
        // Compensation is charged only when the user asks for it and the quote allows it.
        val chargedKopeks = if (compensate && verifiedQuote.canCompensate) verifiedQuote.chargedKopeks else verifiedQuote.donationKopeks
        // Rubles come from integer division of kopeks, so 150050 gives 1500. Stripe always gets a
        // monthly period. Acceptance is passed as true because the check above already required
        // it.
        return DonationPayment(
            recipientId(target, rule), (chargedKopeks / 100).toInt(), recurring, currentProvider,
            if (currentProvider == "stripe") "everyMonth" else period, name, email, comment,
            separate, subscribeNews, true, foundationSupport, verifiedQuote.baseRub,
            compensate && verifiedQuote.canCompensate, chargedKopeks,
        )
    }
}
