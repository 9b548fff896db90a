/*
 * Function object that forwards each artwork id it receives to the media artwork cache's request
 * call.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.media.MediaArtworkCache

internal class ArtworkRequester(
    private val cache: MediaArtworkCache,
) : (Long) -> Unit {
    override fun invoke(l: Long) {
        cache.request(l)
    }
}
