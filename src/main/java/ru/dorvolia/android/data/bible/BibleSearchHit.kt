/*
 * Holds one search result as four plain strings, compared by value.
 */
package ru.dorvolia.android.data.bible

data class BibleSearchHit(
    val title: String,
    val description: String,
    val path: String,
    val type: String
)
