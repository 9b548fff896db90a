/*
 * Retrying the blocks reloads the whole home page with api.screen().
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomePage
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.retryBlocksResult(): ApiResult<HomePage> = api.screen()
