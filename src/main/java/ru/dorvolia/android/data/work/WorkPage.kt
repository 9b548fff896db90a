/*
 * Gathers everything shown for one work: its text metadata, optional audio and video playback
 * queues, authors, book files, categories and other works by the same author.
 */
package ru.dorvolia.android.data.work

import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.player.PlaybackQueue

/**
 * Every field after snapshot has a null or empty default, so callers can leave it out. The related
 * getter returns the same authorOtherWorks list and stores no list of its own.
 */
data class WorkPage(
    val id: Long,
    val title: String,
    val author: String?,
    val cover: String?,
    val description: String?,
    val webUrl: String?,
    val audio: PlaybackQueue?,
    val video: PlaybackQueue?,
    val hasExternalVideo: Boolean,
    val authors: List<WorkAuthor>,
    val books: List<WorkBook>,
    val snapshot: String,
    val annotation: String? = null,
    val fullDescription: String? = null,
    val categories: List<WorkCategory> = emptyList(),
    val authorOtherWorks: List<MediaCatalogCard> = emptyList(),
    val foreignAgentNotice: String? = null,
) {
    /** The response's `related` block: the author's other works. */
    val related: List<MediaCatalogCard> get() = authorOtherWorks
}
