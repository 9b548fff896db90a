/*
 * Holds counts of books, bookmarks and quotes, each defaulting to zero.
 */
package ru.dorvolia.android.data.reading

data class ReaderAnnotationTotals(
    val books: Int = 0,
    val bookmarks: Int = 0,
    val quotes: Int = 0
)
