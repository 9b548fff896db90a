/*
 * Chooses the endpoint for one catalog page: every view except continue goes to the filtered page
 * query, while the continue view uses its own endpoint.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaCatalogPage
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MediaCatalogViewModel.fetchCatalogPage(
    request: MediaCatalogState,
    offset: Int,
    type: MediaView,
): ApiResult<MediaCatalogPage> {
    if (request.view != MediaView.CONTINUE) {
        return api.page(
            view = type,
            sort = request.sort,
            offset = offset,
            categoryId = request.categoryId,
            authorId = request.authorId,
            material = request.material,
        )
    }
    // Waits for the continue store, if any, to finish loading; with no auth the token passed is
    // null.
    continueStore?.awaitLoaded()
    return api.continuePage(offset, auth?.tokenForAuthorizedRequest())
}
