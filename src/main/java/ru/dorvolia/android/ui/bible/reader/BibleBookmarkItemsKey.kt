/*
 * Turns a per-bookmark key function into an index-based one, where the index must lie within
 * items.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BibleBookmark

class BibleBookmarkItemsKey(
    private val key: (item: BibleBookmark) -> Any,
    private val items: List<BibleBookmark>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
