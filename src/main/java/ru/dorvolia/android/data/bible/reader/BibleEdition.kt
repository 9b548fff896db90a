/*
 * Lists the Bible editions, each with a code and a title, and finds one by its code.
 */
package ru.dorvolia.android.data.bible.reader

enum class BibleEdition(val code: String, val title: String) {
    SYNODAL("st_text", ""),
    KULAKOV("", ""),
    SLAVONIC("", "");

    companion object {
        /**
         * Each code is a non-null string, so a null code matches no entry and gives null.
         */
        fun find(code: String?): BibleEdition? = entries.firstOrNull { it.code == code }
    }
}
