/*
 * Fetches the home catalog rails; the token is null whenever the view model lacks auth.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaCatalogRail
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun refreshOverviewResult(viewModel: MediaCatalogViewModel): ApiResult<List<MediaCatalogRail>> = viewModel.api.home(viewModel.auth?.tokenForAuthorizedRequest())
