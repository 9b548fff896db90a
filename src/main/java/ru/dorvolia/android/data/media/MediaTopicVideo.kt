/*
 * Holds a video's numeric id, optional title and description, and its content blocks.
 */
package ru.dorvolia.android.data.media

import ru.dorvolia.android.data.content.ContentBlock

data class MediaTopicVideo(
    val id: Long,
    val title: String?,
    val description: String?,
    val blocks: List<ContentBlock>,
)
