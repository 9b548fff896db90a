/*
 * Builds a paged request for a fund directory section or the donations list, fetches it, and turns
 * the JSON envelope into a FundDirectoryPage. page() adds only the filters that apply to the
 * section, checks the archive year, then hands the body to parseFundDirectoryPage. The donations
 * branch reads payments and derives the next offset from hasMore and nextOffset. The other
 * branches reuse FundJson.catalog for campaigns and paging and add a cleaned years list.
 */
@file:JvmName("FundDirectoryApiKt")

package ru.dorvolia.android.data.fund

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import org.json.JSONObject

// Gateway for the fund directory and donations routes of /api/app/v1/fund.
class FundDirectoryApi(private val client: SafeApiClient = SafeApiClient()) : FundDirectoryGateway {
    override suspend fun page(
        section: FundDirectorySection,
        programmeId: Long?,
        filter: FundDirectoryFilter,
        offset: Int
    ): ApiResult<FundDirectoryPage> {
        val url = buildString {
            append(if (section == FundDirectorySection.DONATIONS) "/api/app/v1/fund/donations" else "/api/app/v1/fund/directory/${section.wire}")
            // Page size is fixed at 24; a negative offset such as -5 is clamped and sent as
            // offset=0.
            append("?limit=24&offset=${offset.coerceAtLeast(0)}")
            programmeId?.let { append("&programmeId=$it") }
            if (section == FundDirectorySection.ARCHIVE)
                filter.year?.let { append("&year=$it") }
            if (section == FundDirectorySection.DONATIONS) {
                // Free-text filters are URL-encoded so reserved characters cannot break the query
                // string.
                filter.type?.let { append("&type=${URLEncoder.encode(it, "UTF-8")}") }
                filter.from?.let { append("&from=${URLEncoder.encode(it, "UTF-8")}") }
                filter.to?.let { append("&to=${URLEncoder.encode(it, "UTF-8")}") }
            }
        }
        // A failed request is passed through unchanged.
        return when (val loaded = client.getObject(url)) {
            is ApiResult.Failure -> loaded
            is ApiResult.Success -> {
                // The server must echo the requested archive year; otherwise the page is rejected.
                if (section == FundDirectorySection.ARCHIVE && filter.year != null &&
                    loaded.value.optJSONObject("data")?.optInt("year") != filter.year)
                    // A missing year reads as 0 through optInt, so it fails this check as well.
                    ApiResult.Failure("Не удалось загрузить сборы за выбранный год. Попробуйте позже.")
                else parseFundDirectoryPage(section, loaded.value)?.let { ApiResult.Success(it) } ?: ApiResult.Failure(
                    "Не удалось прочитать раздел фонда. Попробуйте ещё раз."
                )
            }
        }
    }
}

/** Parses a Fund Directory envelope; returns null when required fields are missing. */
fun parseFundDirectoryPage(
    section: FundDirectorySection,
    root: JSONObject
): FundDirectoryPage? {
    val data = root.optJSONObject("data") ?: return null
    val items = data.optJSONArray("items") ?: return null
    return if (section == FundDirectorySection.DONATIONS) {
        // A donations body without hasMore is treated as unreadable.
        if (!data.has("hasMore")) null
        else {
            // The offset is read only when hasMore is true; a negative value or one beyond Int
            // range gives null, which ends paging.
            val next = if (data.optBoolean("hasMore")) data.long("nextOffset")
                ?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() else null
            FundDirectoryPage(payments = items.fundPayments(), nextOffset = next)
        }
    } else {
        val catalog = FundJson.catalog(root) ?: return null
        // Years outside 2009..2099 are dropped, duplicates removed, newest first: [2021, 2008,
        // 2023, 2021] becomes [2023, 2021]. A missing array gives an empty list.
        val years = data.optJSONArray("years")
            ?.let { array -> (0 until array.length()).map(array::optInt) }
            ?.filter { it in 2009..2099 }
            ?.distinct()
            ?.sortedDescending()
            .orEmpty()
        FundDirectoryPage(campaigns = catalog.items, years = years, nextOffset = catalog.nextOffset)
    }
}
