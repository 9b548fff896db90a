/*
 * Ignores whatever item is passed and always returns null.
 */
package ru.dorvolia.android.ui.fund

object FundSortItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
