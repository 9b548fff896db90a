/*
 * Dispatches an action on a library item by shelf. Favorite and later-works items go to
 * onContentAction with their work id. Every other item is opened by openItem, which gets the
 * navigation callbacks and the Android context.
 */
package ru.dorvolia.android.ui.library

import android.content.Context

import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.ui.home.HomeContentAction

internal class MineItemAction(
    private val onContentAction: (Long, HomeContentAction) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onPlayFile: (Long, Long, String) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: Context,
) : (LibraryItem, HomeContentAction) -> Unit {
    override fun invoke(item: LibraryItem, action: HomeContentAction) {
        // On these two shelves an item with a null workId is silently ignored. On any other shelf
        // the action argument is not used.
        if (item.shelf in setOf(LibraryShelf.FAVORITE_WORKS, LibraryShelf.LATER_WORKS)) {
            item.workId?.let { onContentAction(it, action) }
        } else {
            openItem(onWork, onAuthor, onPlayFile, onHistoryRoute, context, item)
        }
    }
}
