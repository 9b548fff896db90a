package ru.dorvolia.android.data.fund

import java.net.URLEncoder

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

// Gateway for the fund directory and donations routes of /api/app/v1/fund.
class FundDirectoryApi(private val client: SafeApiClient = SafeApiClient()) : FundDirectoryGateway {
    override suspend fun page(
        section: FundDirectorySection,
        programmeId: Long?,
        filter: FundDirectoryFilter,
        offset: Int
    ): ApiResult<FundDirectoryPage> {
        val url = buildString {
            // Donations have their own route; every other section uses the directory route with
            // its wire name.
            append(if (section == FundDirectorySection.DONATIONS) "/api/app/v1/fund/donations" else "/api/app/v1/fund/directory/${section.wire}")
            // Page size is fixed at 24, and a negative offset is sent as 0.
            append("?limit=24&offset=${offset.coerceAtLeast(0)}")
            programmeId?.let { append("&programmeId=$it") }
            // year is sent only for ARCHIVE, and type/from/to only for DONATIONS, UTF-8
            // URL-encoded; other sections ignore those filter fields.
            if (section == FundDirectorySection.ARCHIVE)
                filter.year?.let { append("&year=$it") }
            if (section == FundDirectorySection.DONATIONS) {
                filter.type?.let { append("&type=${URLEncoder.encode(it, "UTF-8")}") }
                filter.from?.let { append("&from=${URLEncoder.encode(it, "UTF-8")}") }
                filter.to?.let { append("&to=${URLEncoder.encode(it, "UTF-8")}") }
            }
        }
        return when (val loaded = client.getObject(url)) {
            is ApiResult.Failure -> loaded
            is ApiResult.Success -> {
                // The server must echo the requested archive year; otherwise the page is rejected.
                if (section == FundDirectorySection.ARCHIVE && filter.year != null &&
                    loaded.value.optJSONObject("data")?.optInt("year") != filter.year)
                    // Also reached when data or its year is absent, because the comparison then
                    // sees null or optInt's 0.
                    ApiResult.Failure("Не удалось загрузить сборы за выбранный год. Попробуйте позже.")
                else parseFundDirectoryPage(section, loaded.value)?.let { ApiResult.Success(it) } ?: ApiResult.Failure(
                    "Не удалось прочитать раздел фонда. Попробуйте ещё раз."
                )
            }
        }
    }
}
