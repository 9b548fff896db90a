/*
 * Fetches the list of media topics from api.topics(), wrapped in ApiResult.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun HomeViewModel.loadTopicsResult(): ApiResult<List<MediaTopic>> = api.topics()
