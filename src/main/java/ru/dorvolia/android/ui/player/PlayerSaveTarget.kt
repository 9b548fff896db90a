/*
 * Immutable value pairing a library item with a shelf, compared field by field.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

data class PlayerSaveTarget(
    val item: LibraryItem,
    val laterShelf: LibraryShelf,
)
