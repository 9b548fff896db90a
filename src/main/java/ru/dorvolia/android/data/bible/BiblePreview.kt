/*
 * Holds one parsed passage preview: the requested verses, alternative translations,
 * cross-reference parallels, an optional surrounding chapter and the reader path, with slavonic
 * worked out on each read from the default translation code.
 */
package ru.dorvolia.android.data.bible

import ru.dorvolia.android.data.bible.reader.BibleEdition

data class BiblePreview(
    val reference: String,
    val translationTitle: String,
    val defaultTranslationCode: String,
    val verses: List<BibleVerse>,
    val translations: List<BibleTranslation>,
    val parallels: List<BibleParallel>,
    val chapter: List<BibleVerse>,
    val chapterReference: String?,
    val readerPath: String,
    val truncated: Boolean,
    val modulePassage: BiblePassageCoordinates? = null
) {
    /** The preview's own translation is the Church Slavonic one. */
    val slavonic: Boolean
        get() = BibleEdition.find(defaultTranslationCode) == BibleEdition.SLAVONIC
}
