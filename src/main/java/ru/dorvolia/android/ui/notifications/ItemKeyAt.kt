/*
 * Converts an item key function into one that takes an index into items.
 */
package ru.dorvolia.android.ui.notifications

import ru.dorvolia.android.data.notifications.AppNotification

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<AppNotification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
