/*
 * Requests more publications for one section, passing the given page's nextOffset so the API
 * returns results that follow on from that page.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.loadMorePublicationsResult(
    section: HomePublicationSection,
    page: HomePublicationPage,
): ApiResult<HomeFeedPage> = api.publications(section, page.nextOffset)
