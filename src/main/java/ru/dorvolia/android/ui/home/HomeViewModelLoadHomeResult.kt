/*
 * Loads the home page through api.screen(), the same call that loadHomeScreen and
 * retryBlocksResult make.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomePage
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.loadHomeResult(): ApiResult<HomePage> = api.screen()
