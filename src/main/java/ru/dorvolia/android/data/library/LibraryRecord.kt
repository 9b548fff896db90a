/*
 * Holds a library entry together with an owner, keeping the shelf as its enum constant name;
 * item() rebuilds the LibraryItem and drops the owner.
 */
package ru.dorvolia.android.data.library

data class LibraryRecord(
    val owner: String,
    val shelf: String,
    val id: String,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val workId: Long?,
    val kind: String?,
    val addedAt: Long,
    val sourceUrl: String?,
    val syncJson: String?
) {
    /**
     * LibraryShelf.valueOf needs an exact constant name and throws IllegalArgumentException
     * otherwise, as for "favorite_works".
     */
    fun item(): LibraryItem = LibraryItem(
        shelf = LibraryShelf.valueOf(shelf), id = id, title = title, subtitle = subtitle,
        imageUrl = imageUrl, workId = workId, kind = kind, addedAt = addedAt,
        sourceUrl = sourceUrl, syncJson = syncJson
    )
}
