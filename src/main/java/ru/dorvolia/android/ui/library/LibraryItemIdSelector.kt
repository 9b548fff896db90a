/*
 * Selector that maps each library item to its id, typed as Any.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.library.LibraryItem

internal object LibraryItemIdSelector : (LibraryItem) -> Any {
    override fun invoke(it: LibraryItem): Any =
        it.id
}
