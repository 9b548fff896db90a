/*
 * Declares a suspending fetch of one directory page, chosen by section, optional programme, filter
 * and offset, returned inside ApiResult.
 */
package ru.dorvolia.android.data.fund

import java.io.UnsupportedEncodingException
import ru.dorvolia.android.data.network.ApiResult

interface FundDirectoryGateway {
    /**
     * Callers must catch this checked exception themselves, apart from ApiResult.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun page(
        section: FundDirectorySection,
        programmeId: Long?,
        filter: FundDirectoryFilter,
        offset: Int,
    ): ApiResult<FundDirectoryPage>
}
