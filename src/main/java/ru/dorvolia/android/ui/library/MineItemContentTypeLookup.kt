/*
 * Turns a list position into a content type by applying contentType to the item there.
 */
package ru.dorvolia.android.ui.library

class MineItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(at: Int): Any? =
        contentType(items[at])
}
