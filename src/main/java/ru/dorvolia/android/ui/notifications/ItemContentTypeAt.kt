/*
 * Converts an item-based content-type function into one that takes an index into items.
 */
package ru.dorvolia.android.ui.notifications

import ru.dorvolia.android.data.notifications.AppNotification

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<AppNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
