/*
 * Per-book summary row from the grouped bookmarks query: bookmark count and newest createdAt.
 */
package ru.dorvolia.android.data.bible.reader

data class BibleBookmarkBook(
    val slug: String,
    val title: String,
    val count: Int,
    val latest: Long,
)
