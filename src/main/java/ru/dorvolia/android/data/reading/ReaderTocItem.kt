/*
 * Groups a string id and title with two integers, level and index.
 */
package ru.dorvolia.android.data.reading

data class ReaderTocItem(
    val id: String,
    val title: String,
    val level: Int,
    val index: Int,
)
