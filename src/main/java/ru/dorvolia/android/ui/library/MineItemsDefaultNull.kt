/*
 * Function that ignores its argument and always returns null.
 */
package ru.dorvolia.android.ui.library

object MineItemsDefaultNull : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
