/*
 * Function object that forwards a media id to the artwork cache's request method.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.media.MediaArtworkCache

internal class MediaArtworkRequest(
    private val cache: MediaArtworkCache,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        cache.request(id)
    }
}
