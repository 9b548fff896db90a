/*
 * Forwards each artwork id it receives to the cache's request method.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.media.MediaArtworkCache

private class ArtworkRequestHandler(
    private val cache: MediaArtworkCache,
) : (Long) -> Unit {
    override fun invoke(l: Long) = cache.request(l)
}
