/*
 * Function object that removes a library item for the captured owner string through the view
 * model.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.library.LibraryItem

internal class RemoveItemAction(
    private val model: MineViewModel,
    private val owner: String,
) : (LibraryItem) -> Unit {
    override fun invoke(item: LibraryItem) {
        model.removeLibraryItem(owner, item)
    }
}
