package ru.dorvolia.android.data.profile

/**
 * linkedMapOf keeps insertion order, so periods list from monthly to half-yearly.
 */
val cabinetPeriods = linkedMapOf(
    "everyMonth" to "Ежемесячно",
    "every3Months" to "Раз в 3 месяца",
    "every6Months" to "Раз в 6 месяцев",
)

// Matches a period key ignoring case, also when the key's last character is dropped;
// falls back to the raw period.
fun cabinetPeriodLabel(period: String): String {
    // First match in map order wins: "every3month" gives "Раз в 3 месяца"; "yearly" returns
    // unchanged.
    return cabinetPeriods.entries.firstOrNull { (key, _) ->
        key.equals(period, ignoreCase = true) || key.dropLast(1).equals(period, ignoreCase = true)
    }?.value ?: period
}
