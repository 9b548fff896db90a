/*
 * Declares loading a section's data by token and offset, which defaults to 0, and sending commands
 * that return receipts.
 */
package ru.dorvolia.android.data.profile

import ru.dorvolia.android.data.network.ApiResult

interface CabinetGateway {
    suspend fun load(
        section: CabinetSection,
        token: String,
        offset: Int = 0
    ): ApiResult<out CabinetData>

    suspend fun command(
        command: CabinetCommand,
        token: String
    ): ApiResult<CabinetReceipt>
}
