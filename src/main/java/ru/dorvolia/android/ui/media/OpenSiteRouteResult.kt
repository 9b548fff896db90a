/*
 * Resolves a site URL into a media route through the view model's API client, returning its
 * ApiResult.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaSiteRoute
import ru.dorvolia.android.data.media.resolveSiteRoute
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun openSiteRouteResult(viewModel: MediaCatalogViewModel, url: String): ApiResult<MediaSiteRoute> = viewModel.api.resolveSiteRoute(url)
