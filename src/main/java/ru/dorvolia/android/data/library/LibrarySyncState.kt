package ru.dorvolia.android.data.library

data class LibrarySyncState(
    val items: Map<LibraryShelf, List<LibraryItem>> = emptyMap(),
    val removals: Map<LibraryShelf, Map<String, Long>> = emptyMap(),
) {
    val empty: Boolean get() = items.values.all { it.isEmpty() } &&
        removals.values.all { it.isEmpty() }

    fun item(shelf: LibraryShelf, id: String): LibraryItem? =
        items[shelf]?.firstOrNull { it.id == id }

    /**
     * Zero means no removal is recorded for this id on this shelf.
     */
    fun removedAt(shelf: LibraryShelf, id: String): Long =
        removals[shelf]?.get(id) ?: 0L
}
