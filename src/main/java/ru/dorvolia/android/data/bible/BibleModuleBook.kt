/*
 * Book metadata holding slug, titles, number, sort order and chapter count.
 */
package ru.dorvolia.android.data.bible

data class BibleModuleBook(
    val slug: String,
    val title: String,
    val shortTitle: String,
    val number: Int,
    val order: Double,
    val chapterCount: Int,
)
