/*
 * Supplies null as the key for every bookmark.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BibleBookmark

object BibleBookmarkItemsDefaultKey : (BibleBookmark) -> Any? {
    override fun invoke(p1: BibleBookmark): Any? = null
}
