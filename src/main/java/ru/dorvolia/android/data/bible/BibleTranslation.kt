/*
 * Groups a translation's code, title and verses.
 */
package ru.dorvolia.android.data.bible

import ru.dorvolia.android.data.bible.reader.BibleEdition

data class BibleTranslation(
    val code: String,
    val title: String,
    val verses: List<BibleVerse>
) {
    /**
     * Recomputed on every read by looking up code in BibleEdition.
     */
    val slavonic: Boolean
        get() = BibleEdition.find(code) == BibleEdition.SLAVONIC
}
