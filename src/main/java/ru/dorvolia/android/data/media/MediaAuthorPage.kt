/*
 * Holds one batch of authors and a nullable offset for the next request.
 */
package ru.dorvolia.android.data.media

data class MediaAuthorPage(val authors: List<MediaAuthor>, val nextOffset: Int?)
