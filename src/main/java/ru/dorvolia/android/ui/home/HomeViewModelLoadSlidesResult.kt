/*
 * Fetches the list of home slides from api.slides() as an ApiResult.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.loadSlidesResult(): ApiResult<List<HomeSlide>> = api.slides()
