@file:JvmName("FundDirectoryApiKt")

package ru.dorvolia.android.data.fund

import org.json.JSONObject

/** Parses a Fund Directory envelope; returns null when required fields are missing. */
fun parseFundDirectoryPage(
    section: FundDirectorySection,
    root: JSONObject
): FundDirectoryPage? {
    val data = root.optJSONObject("data") ?: return null
    val items = data.optJSONArray("items") ?: return null
    return if (section == FundDirectorySection.DONATIONS) {
        // Without an explicit hasMore the whole donations envelope is rejected.
        if (!data.has("hasMore")) null
        else {
            // The offset is kept only if it fits 0..Int.MAX_VALUE; -1 or 3000000000 gives null,
            // ending paging.
            val next = if (data.optBoolean("hasMore")) long(data, "nextOffset")
                ?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() else null
            FundDirectoryPage(payments = fundPayments(items), nextOffset = next)
        }
    } else {
        val catalog = FundJson.catalog(root) ?: return null
        // [2015, 2024, 2015, 1990] becomes [2024, 2015]; a missing array gives an empty list.
        val years = data.optJSONArray("years")
            ?.let { array -> (0 until array.length()).map(array::optInt) }
            ?.filter { it in 2009..2099 }
            ?.distinct()
            ?.sortedDescending()
            .orEmpty()
        FundDirectoryPage(campaigns = catalog.items, years = years, nextOffset = catalog.nextOffset)
    }
}
