/*
 * Immutable value keyed by key. Every other field is optional and defaults to null or false, so
 * callers set only the fields they use.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.data.media.MediaTopicQuote

data class MediaTopicEntry(
    val key: String,
    val heading: String? = null,
    val quote: MediaTopicQuote? = null,
    val expanded: Boolean = false,
    val block: ContentBlock? = null,
    val text: String? = null,
    val summary: Boolean = false,
    val videoId: Long? = null,
    val sourceHref: String? = null,
)
