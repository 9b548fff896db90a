/*
 * Maps a list index to its item's key for lazy lists.
 */
package ru.dorvolia.android.ui.work

internal class LazyItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
