/*
 * Fetches the fund overview, a page of the campaign catalog, one campaign's details and the
 * donation rules, each by a GET through SafeApiClient. Each method hands the raw object to a JSON
 * parser and wraps the parsed model in Success. A transport Failure is passed through unchanged,
 * and a parser result of null becomes a Failure with a user-facing message, so callers only ever
 * see ApiResult. The class keeps no state besides the client.
 */
package ru.dorvolia.android.data.fund

import java.net.URLEncoder

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class FundApi(
    private val client: SafeApiClient = SafeApiClient(),
) {
    suspend fun overview(): ApiResult<FundOverview> =
        when (val result = client.getObject("/api/app/v1/fund/overview")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> FundOverviewJson.parse(result.value)
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    message = "Не удалось прочитать сводку фонда. Попробуйте ещё раз.",
                )
        }

    /**
     * A negative offset is clamped to zero, so -5 is sent as offset=0. The status is always
     * active. orderSeed is URL-encoded and added only for the DEFAULT sort; with any other sort it
     * is dropped.
     */
    suspend fun campaigns(
        offset: Int,
        sort: FundSort,
        kind: FundKind,
        orderSeed: String? = null,
    ): ApiResult<FundCatalogPage> =
        when (val result = client.getObject("/api/app/v1/fund/campaigns?offset=${offset.coerceAtLeast(0)}&limit=$CATALOG_PAGE_SIZE&status=active&sort=${sort.wire}&kind=${kind.wire}${if (sort == FundSort.DEFAULT && orderSeed != null) "&orderSeed=${URLEncoder.encode(orderSeed, "UTF-8")}" else ""}")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> FundJson.catalog(result.value)
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    message = "Сервер вернул список сборов в неожиданном формате.",
                )
        }

    private companion object {
        /**
         * Sent as the limit of every campaigns request.
         */
        const val CATALOG_PAGE_SIZE = 24
    }

    suspend fun campaign(id: Long): ApiResult<FundCampaignDetail> {
        // Zero or negative ids fail at once, with no request made.
        if (id <= 0) {
            return ApiResult.Failure("Неверный номер сбора.", false)
        }
        return when (val result = client.getObject("/api/app/v1/fund/campaigns/$id")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> FundJson.detail(result.value)
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    message = "Сервер вернул карточку сбора в неожиданном формате.",
                )
        }
    }

    suspend fun donationConfig(): ApiResult<DonationConfig> =
        when (val result = client.getObject("/api/app/v1/fund/donation-config")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> DonationJson.config(result.value)
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    message = "Правила пожертвования временно недоступны.",
                )
        }
}
