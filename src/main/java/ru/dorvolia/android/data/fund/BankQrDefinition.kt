/*
 * Holds the payee's bank details for a payment QR and checks that they are well formed; fromRows
 * builds a definition from label/value pairs and returns it only when it passes that check.
 */
package ru.dorvolia.android.data.fund

data class BankQrDefinition(
    val name: String,
    val personalAccount: String,
    val bankName: String,
    val bic: String,
    val correspondentAccount: String,
    val inn: String,
    val kpp: String
) {
    /**
     * Both names must be non-blank, at most 200 characters, and free of '|' and newline; the
     * accounts must have exactly 20 digits, the BIC and KPP 9 digits, and the INN 10 or 12 digits.
     */
    val valid: Boolean
        get() = name.isNotBlank() && bankName.isNotBlank() &&
            listOf(name, bankName).all { it.length <= 200 && '|' !in it && '\n' !in it } &&
            personalAccount.matches(Regex("[0-9]{20}")) &&
            bic.matches(Regex("[0-9]{9}")) &&
            correspondentAccount.matches(Regex("[0-9]{20}")) &&
            inn.matches(Regex("[0-9]{10}|[0-9]{12}")) &&
            kpp.matches(Regex("[0-9]{9}"))

    companion object {
        fun fromRows(rows: List<Pair<String, String>>): BankQrDefinition? {
            // With duplicate labels, the last value wins; a missing label becomes an empty string
            // and so fails validation.
            val values = rows.toMap()
            return BankQrDefinition(
                name = values["Получатель"].orEmpty(),
                personalAccount = values["Р/с"].orEmpty(),
                bankName = values["Банк"].orEmpty(),
                bic = values["БИК"].orEmpty(),
                correspondentAccount = values["К/с"].orEmpty(),
                inn = values["ИНН"].orEmpty(),
                kpp = values["КПП"].orEmpty()
            ).takeIf { it.valid }
        }
    }
}
