/*
 * Groups quotes under a string id, a required title and an optional subtitle.
 */
package ru.dorvolia.android.data.media

data class MediaTopicQuoteSection(
    val id: String,
    val title: String,
    val subtitle: String?,
    val quotes: List<MediaTopicQuote>,
)
