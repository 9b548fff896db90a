/*
 * Turns a list position into a key by applying key to that item.
 */
package ru.dorvolia.android.ui.library

class MineItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(at: Int): Any? =
        key(items[at])
}
