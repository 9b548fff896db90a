/*
 * Turns server JSON into a checked donation quote or a donation config, reading the "data" object
 * of the root in both cases. Each function returns null as soon as a required field is missing or
 * a consistency check fails, so callers get either a fully checked object or nothing.
 */
package ru.dorvolia.android.data.fund

import org.json.JSONObject

object DonationJson {
    fun quote(
        root: JSONObject,
        amountRub: Int,
        provider: String,
        foundationSupport: Boolean = false,
    ): DonationQuote? {
        val data = root.optJSONObject("data") ?: return null
        // The quote must be for exactly the amount requested, and that amount must be positive.
        val base = data.long("baseAmountRub")?.takeIf { it > 0L && it == amountRub.toLong() } ?: return null
        // The response flag must match the request, and only a literal true counts as set.
        if (foundationSupport && data.opt("foundationSupport") != true) return null
        if (!foundationSupport && data.opt("foundationSupport") == true) return null
        // The support adds ten percent: base 1000 gives 100000 kopeks, or 110000 with support.
        val expectedTotalKopeks = base * 100L + if (foundationSupport) base * 10L else 0L
        // Without support the total is not read, so the check below can only fail when support is
        // requested.
        val totalKopeks = if (foundationSupport) data.moneyKopeks("totalAmountRub") ?: return null else expectedTotalKopeks
        // Upper bound keeps the compensated amount in rubles within Int range
        val totalRub = data.moneyKopeks("compensatedAmountRub")
            ?.takeIf { it >= totalKopeks && it <= 214_748_364_700L } ?: return null
        if (totalKopeks != expectedTotalKopeks) return null
        if (foundationSupport && data.moneyKopeks("foundationSupportAmountRub") != base * 10L) return null
        val canCompensate = data.opt("canCompensate") as? Boolean ?: return null
        // An "sbp" quote is accepted only when the response says compensation is impossible.
        if (provider == "sbp" && canCompensate) return null
        // With no compensation, the compensated sum must equal the total exactly.
        if (!canCompensate && totalRub != totalKopeks) return null
        // Division truncates kopeks: a compensated 110050 kopeks gives 1100 rubles.
        return DonationQuote(base.toInt(), (totalRub / 100L).toInt(), canCompensate, data.text("compensatedLabel").orEmpty(), totalKopeks, totalRub, foundationSupport)
    }

    /**
     * Requires generalTarget with a positive id, defaults.minAmountRub, providers.single,
     * providers.recurring and bankDetails, plus positive single and recurring minimums.
     */
    fun config(root: JSONObject): DonationConfig? {
        val data = root.optJSONObject("data") ?: return null
        val generalId = (data.optJSONObject("generalTarget") ?: return null).long("id")?.takeIf { it > 0L } ?: return null
        val defaults = data.optJSONObject("defaults") ?: return null
        val minimum = defaults.optJSONObject("minAmountRub") ?: return null
        val providers = data.optJSONObject("providers") ?: return null
        val single = providers.optJSONObject("single") ?: return null; val recurring = providers.optJSONObject("recurring") ?: return null
        val bank = data.optJSONObject("bankDetails") ?: return null; val russia = bank.optJSONArray("russia").rows()
        val abroad = bank.optJSONArray("abroad").rows()
        val minSingle = minimum.long("single")?.toInt()?.takeIf { it > 0 } ?: return null
        val minRecurring = minimum.long("recurring")?.toInt()?.takeIf { it > 0 } ?: return null
        val qr = bank.optJSONObject("qr")
        // A qr object that fails valid gives null with no fallback; only an absent qr is built
        // from the Russia bank rows.
        val qrDefinition = if (qr != null) BankQrDefinition(
            qr.text("name").orEmpty(),
            qr.text("personalAccount").orEmpty(),
            qr.text("bankName").orEmpty(),
            qr.text("bic").orEmpty(),
            qr.text("correspondentAccount").orEmpty(),
            qr.text("inn").orEmpty(),
            qr.text("kpp").orEmpty(),
        ).takeIf(BankQrDefinition::valid) else BankQrDefinition.fromRows(russia)
        val generalPurpose = data.optJSONObject("generalTarget")?.let { it.text("paymentPurpose") }
        val defaultPurpose = data.text("defaultPaymentPurpose")
        // Targets without an id or purpose are skipped; if both share an id, toMap keeps the
        // foundationTarget purpose.
        val targetPurposes = listOf(data.optJSONObject("generalTarget"), data.optJSONObject("foundationTarget"))
            .mapNotNull { target -> target?.let { value -> value.long("id")?.let { id -> value.text("paymentPurpose")?.let { id to it } } } }
            .toMap()
        // A missing or non-positive value falls back to 50.
        val minSeparation = defaults.long("minimumSeparationAmountRub")?.toInt()?.takeIf { it > 0 } ?: 50
        return DonationConfig(generalId, minSingle, minRecurring, defaults.optJSONArray("quickAmounts").positiveInts(), data.optJSONArray("recipientsRequiringEmail").positiveInts().map(Int::toLong).toSet(), single.optJSONArray("russia").strings(), single.optJSONArray("abroad").strings(), recurring.optJSONArray("russia").strings(), recurring.optJSONArray("abroad").strings(), russia, abroad, qrDefinition, generalPurpose, defaultPurpose, targetPurposes, minSeparation)
    }
}
