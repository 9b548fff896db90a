/*
 * Exposes BibleReaderModules.openChapter as a no-argument function value; each invocation calls it
 * once.
 */
package ru.dorvolia.android.ui.bible.reader

/**
 * Открывает выбор главы через [BibleReaderModules.openChapter].
 */
internal class OpenChapterAction(
    private val modules: BibleReaderModules,
) : () -> Unit {
    override fun invoke() {
        modules.openChapter()
    }
}
