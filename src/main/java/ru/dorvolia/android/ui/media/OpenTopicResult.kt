/*
 * Loads a topic's full detail by its id through the view model's API client.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.media.MediaTopicDetail
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun openTopicResult(viewModel: MediaCatalogViewModel, topic: MediaTopic): ApiResult<MediaTopicDetail> = viewModel.api.topic(topic.id)
