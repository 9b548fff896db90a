/*
 * Verse range within a book and chapter; valid requires positive numbers and to not before from.
 */
package ru.dorvolia.android.data.bible

data class BiblePassageCoordinates(
    val book: Int,
    val chapter: Int,
    val from: Int,
    val to: Int
) {
    val valid: Boolean
        get() = book > 0 && chapter > 0 && from > 0 && to >= from
}
