/*
 * Decides whether a verse text matches a query, in one of two modes. Exact mode looks for the
 * query words as a contiguous word sequence. The other mode requires every Russian stem from the
 * query to appear anywhere in the verse. Both sides go through the same tokenising, with 'ё'
 * folded to 'е'. The stemmer and the stem cache are mutable state shared by every call.
 */
package ru.dorvolia.android.data.bible.reader

import org.tartarus.snowball.ext.russianStemmer

internal class BibleSearchMatcher(
    query: String,
    private val exact: Boolean,
) {
    private val stemmer = russianStemmer()
    private val tokens = Regex("[\\p{L}\\p{N}]+")
    private val stems = mutableMapOf<String, String>()
    private val queryWords = words(query)
    private val queryStems = queryWords.map(::stem).toSet()

    private fun words(text: String): List<String> =
        tokens.findAll(text.lowercase().replace('ё', 'е')).map { it.value }.toList()

    private fun stem(word: String): String {
        stems[word]?.let { return it }
        stemmer.setCurrent(word)
        // Words shorter than 3 characters, or with no Cyrillic lowercase letter, are not stemmed
        // and come back unchanged.
        if (word.length >= 3 && word.any { it in 'а'..'я' }) stemmer.stem()
        val value = when (val raw = stemmer.current) {
            "церков" -> "церкв"
            "отец" -> "отц"
            "любов" -> "любв"
            "христос" -> "христ"
            else -> raw
        }
        // The cache stops growing at 2048 entries, and later new words are stemmed on each call.
        if (stems.size < 2048) stems[word] = value
        return value
    }

    fun matches(text: String): Boolean {
        if (queryWords.isEmpty()) return false
        val verseWords = words(text)
        // Padding both sides with spaces makes the match align on whole words, so the query "свет
        // мира" does not match "светильник мира".
        if (exact) return " ${verseWords.joinToString(" ")} ".contains(" ${queryWords.joinToString(" ")} ")
        // Each verse word's stem crosses off a query stem, and the match succeeds as soon as none
        // are left, in any word order.
        val remaining = queryStems.toMutableSet()
        for (word in verseWords) {
            remaining.remove(stem(word))
            if (remaining.isEmpty()) return true
        }
        return false
    }
}
