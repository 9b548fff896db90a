/*
 * A Bible document paired with an optional warning, which is null by default.
 */
package ru.dorvolia.android.data.bible.reader

data class LoadedBible(
    val document: BibleDocument,
    val warning: String? = null,
)
