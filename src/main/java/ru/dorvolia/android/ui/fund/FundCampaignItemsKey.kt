/*
 * Returns the selector's key for the item at a given index.
 */
package ru.dorvolia.android.ui.fund

class FundCampaignItemsKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
