/*
 * Holds one quote: numeric id, nullable title, text, image URL and link, plus content blocks.
 */
package ru.dorvolia.android.data.media

import ru.dorvolia.android.data.content.ContentBlock

data class MediaTopicQuote(
    val id: Long,
    val title: String?,
    val text: String?,
    val imageUrl: String?,
    val link: String?,
    val blocks: List<ContentBlock>,
)
