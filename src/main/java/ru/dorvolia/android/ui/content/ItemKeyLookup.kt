/*
 * Turns a per-item key function into a lookup by index.
 */
package ru.dorvolia.android.ui.content

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
                /**
                 * Throws for an index outside `items`.
                 */
                override fun invoke(index: Int): Any = key(items[index])
            }
