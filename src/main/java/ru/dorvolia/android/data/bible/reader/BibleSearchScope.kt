/*
 * Search scopes, each with a display label and flags for modules and for limiting to the current
 * book.
 */
package ru.dorvolia.android.data.bible.reader

enum class BibleSearchScope(val label: String, val modules: Boolean, val currentBook: Boolean) {
    BOOK("Эта книга", false, true),
    BOOK_MODULES("Модули этой книги", true, true),
    ALL("Вся Библия", false, false),
    ALL_MODULES("Все модули", true, false),
}
