/*
 * Turns a JSON Bible edition into a BibleDocument and returns null when any check fails. The
 * payload may sit under "data" or at the root. It must match schema 1 and the expected edition
 * code. Chapters and verses with numbers outside 1..200 are skipped. Chapters and books left empty
 * are dropped. The remaining items are sorted by number, and duplicate numbers or slugs reject the
 * whole document.
 */
package ru.dorvolia.android.data.bible.reader

import org.json.JSONObject

/** A whole edition with its version and books. */
data class BibleDocument(
    val edition: BibleEdition,
    val version: String,
    val books: List<BibleBook>,
) {
    /**
     * Returns the first book whose slug matches, or null if none does.
     */
    fun book(location: BibleLocation): BibleBook? = books.firstOrNull { it.slug == location.slug }
}

fun parseBibleDocument(root: JSONObject, expected: BibleEdition): BibleDocument? {
    return try {
        val data = root.optJSONObject("data") ?: root
        require(data.optInt("schemaVersion") == 1)
        require(data.optString("translation") == expected.code)
        val version = data.optString("version")
        require(Regex("").matches(version))

        val books = data.getJSONArray("books")
        // Accepts 1 to 100 books.
        require(books.length() in 1 until 101)
        var verseCount = 0
        val parsedBooks = (0 until books.length()).mapNotNull { bookIndex ->
            val item = books.getJSONObject(bookIndex)
            val slug = item.getString("slug")
            require(slug.length in 1..120)
            require('/' !in slug && '\\' !in slug)
            val chapters = item.getJSONArray("chapters")
            require(chapters.length() in 1 until 201)
            val parsedChapters = (0 until chapters.length()).mapNotNull { chapterIndex ->
                val chapterItem = chapters.getJSONObject(chapterIndex)
                val chapterNumber = chapterItem.getInt("number")
                // An out-of-range chapter number drops only that chapter, before its verse array
                // is checked.
                if (chapterNumber !in 1 until 201) return@mapNotNull null
                val verses = chapterItem.getJSONArray("verses")
                require(verses.length() in 1 until 201)
                val parsedVerses = (0 until verses.length()).mapNotNull { verseIndex ->
                    verseCount += 1
                    // The counter spans all books and includes skipped verses, so the 60001st
                    // verse entry fails the whole parse.
                    require(verseCount <= 60000)
                    val verseItem = verses.getJSONObject(verseIndex)
                    val number = verseItem.getInt("number")
                    if (number !in 1 until 201) return@mapNotNull null
                    val id = verseItem.getInt("")
                    val text = verseItem.getString("text")
                    require(id > 0 && text.isNotBlank() && text.length <= 30000)
                    BibleVerse(id, number, text)
                }.sortedBy { it.number }
                // A chapter whose verses were all skipped is left out.
                if (parsedVerses.isEmpty()) {
                    null
                } else {
                    require(parsedVerses.map { it.number }.distinct().size == parsedVerses.size)
                    BibleChapter(chapterNumber, parsedVerses)
                }
            }.sortedBy { it.number }
            if (parsedChapters.isEmpty()) {
                null
            } else {
                require(parsedChapters.map { it.number }.distinct().size == parsedChapters.size)
                BibleBook(
                    slug = slug,
                    title = item.getString("title"),
                    shortTitle = item.getString("shortTitle"),
                    testament = item.getString("testament"),
                    moduleBookNumber = item.optInt("moduleBookNumber").takeIf { it > 0 },
                    chapters = parsedChapters,
                )
            }
        }
        require(parsedBooks.isNotEmpty())
        require(parsedBooks.map { it.slug }.distinct().size == parsedBooks.size)
        BibleDocument(expected, version, parsedBooks)
    } catch (e: Exception) {
        null
    }
}
