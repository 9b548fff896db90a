/*
 * Adapts a per-bookmark content-type function to an index-based one by looking up items[index].
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BibleBookmark

class BibleBookmarkItemsContentType(
    val contentType: (item: BibleBookmark) -> Any?,
    val items: List<BibleBookmark>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
