/*
 * Requests one page of authors at the given offset, sorted by the author sort held in the passed
 * state.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaAuthorPage
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MediaCatalogViewModel.fetchAuthors(
    offset: Int,
    current: MediaCatalogState,
): ApiResult<MediaAuthorPage> = api.authors(offset, current.authorSort)
