/*
 * Loads the home page through api.screen(), the same request as loadHomeResult and
 * retryBlocksResult.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomePage
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.loadHomeScreen(): ApiResult<HomePage> = api.screen()
