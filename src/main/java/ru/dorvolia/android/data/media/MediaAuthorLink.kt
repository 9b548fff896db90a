/*
 * Pairs an author id with a display name and nothing else.
 */
package ru.dorvolia.android.data.media

data class MediaAuthorLink(val id: Long, val name: String)
