/*
 * Binds navigation callbacks and a context into a reusable item-click handler.
 */
package ru.dorvolia.android.ui.library

import android.content.Context
import ru.dorvolia.android.data.library.LibraryItem

/** Opens the card of a library item. */
internal class OpenItemCardAction(
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: Context,
) : (LibraryItem) -> Unit {
    override fun invoke(item: LibraryItem) {
        // Each click passes the item and the stored callbacks to openItemCard, which decides where
        // to route it.
        openItemCard(
            onWork = onWork,
            onAuthor = onAuthor,
            onHistoryRoute = onHistoryRoute,
            context = context,
            item = item,
        )
    }
}
