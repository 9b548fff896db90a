/*
 * Maps a list index to its item's content type for lazy lists.
 */
package ru.dorvolia.android.ui.work

internal class LazyItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
