/*
 * Pairs a parallel passage's reference and text with a path.
 */
package ru.dorvolia.android.data.bible

data class BibleParallel(
    val reference: String,
    val text: String,
    val path: String
)
