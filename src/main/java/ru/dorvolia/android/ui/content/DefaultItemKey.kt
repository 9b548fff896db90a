package ru.dorvolia.android.ui.content

/**
 * Key function that returns null for every item.
 */
object DefaultItemKey : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
