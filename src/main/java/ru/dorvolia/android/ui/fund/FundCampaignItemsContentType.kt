/*
 * Looks up the item at an index and returns its content type.
 */
package ru.dorvolia.android.ui.fund

class FundCampaignItemsContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
