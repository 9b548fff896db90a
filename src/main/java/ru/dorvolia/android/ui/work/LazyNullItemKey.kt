/*
 * Content-type function that returns null for whatever item it gets.
 */
package ru.dorvolia.android.ui.work

internal object LazyNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
