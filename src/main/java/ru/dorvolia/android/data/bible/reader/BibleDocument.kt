package ru.dorvolia.android.data.bible.reader

/** A whole edition with its version and books. */
data class BibleDocument(
    val edition: BibleEdition,
    val version: String,
    val books: List<BibleBook>,
) {
    /**
     * Matches on slug alone; null if absent, first wins on duplicate slugs.
     */
    fun book(location: BibleLocation): BibleBook? = books.firstOrNull { it.slug == location.slug }
}
