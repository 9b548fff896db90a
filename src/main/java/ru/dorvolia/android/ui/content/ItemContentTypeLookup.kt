/*
 * Turns a per-item content-type function into a lookup by index.
 */
package ru.dorvolia.android.ui.content

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                    /**
                     * `index` must lie within `items`.
                     */
                    override fun invoke(index: Int): Any? = contentType(items[index])
                }
