/*
 * Fetches the media category list from the API and returns the API result unchanged.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MediaCatalogViewModel.fetchCategories(): ApiResult<List<MediaCategory>> = api.categories()
