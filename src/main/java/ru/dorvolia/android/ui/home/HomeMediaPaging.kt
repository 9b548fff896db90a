/*
 * Asks for more media only when a page exists, holds fewer items than visibleMediaCount, has more
 * to fetch, is not loading and has no error.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomePublicationSection

internal fun loadMoreMediaIfNeeded(
    mediaPage: HomePublicationPage?,
    visibleMediaCount: Int,
    homeViewModel: HomeViewModel,
) {
    val page = mediaPage ?: return
    if (page.items.size >= visibleMediaCount || !page.hasMore || page.loading || page.error != null) return
    homeViewModel.loadMorePublications(HomePublicationSection.Media)
}
