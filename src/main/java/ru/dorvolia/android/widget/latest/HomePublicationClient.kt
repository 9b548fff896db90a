package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.ApiResult

/** The widget's access to the home publication feed: pages of 10 from offset. */
internal class HomePublicationClient(private val api: HomeApi = HomeApi()) {
    suspend fun loadPublications(section: HomePublicationSection, offset: Int): ApiResult<HomeFeedPage> =
        api.publications(section, offset)
}
