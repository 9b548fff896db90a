/*
 * Key function that returns null for every item it is given.
 */
package ru.dorvolia.android.ui.notifications

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
