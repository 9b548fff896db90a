/*
 * Turns an item-based contentType function into an index lookup; indices outside items throw.
 */
package ru.dorvolia.android.ui.home

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
