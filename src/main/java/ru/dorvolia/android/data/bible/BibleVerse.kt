/*
 * Holds one verse's label and text; highlighted is false unless passed.
 */
package ru.dorvolia.android.data.bible

data class BibleVerse(
    val label: String,
    val text: String,
    val highlighted: Boolean = false
)
