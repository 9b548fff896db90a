/*
 * Turns an item-based key function into an index lookup over items.
 */
package ru.dorvolia.android.ui.home

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
