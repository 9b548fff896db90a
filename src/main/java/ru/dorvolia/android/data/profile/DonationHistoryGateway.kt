/*
 * Lets callers load grouped donation history pages and the payment pages for each group.
 */
package ru.dorvolia.android.data.profile

import ru.dorvolia.android.data.network.ApiResult

interface DonationHistoryGateway {
    suspend fun groups(token: String, offset: Int): ApiResult<DonationHistoryPage<DonationHistoryGroup>>
    suspend fun payments(token: String, recipientId: Long?, offset: Int): ApiResult<DonationHistoryPage<DonationHistoryPayment>>
}
