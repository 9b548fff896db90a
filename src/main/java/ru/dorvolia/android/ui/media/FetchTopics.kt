/*
 * Fetches the media topic list from the API and returns the API result unchanged.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MediaCatalogViewModel.fetchTopics(): ApiResult<List<MediaTopic>> = api.topics()
