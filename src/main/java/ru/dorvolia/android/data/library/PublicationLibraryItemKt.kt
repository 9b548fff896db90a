/*
 * Turns a blog or bible HomeItem into a LibraryItem for one of the two article shelves, returning
 * null when the section, id or link can't be used.
 */
@file:JvmName("PublicationLibraryItemKt")

package ru.dorvolia.android.data.library

import ru.dorvolia.android.data.home.HomeItem

fun publicationLibraryItem(item: HomeItem, shelf: LibraryShelf): LibraryItem? = with(item) {
    require(shelf in setOf(LibraryShelf.FAVORITE_ARTICLES, LibraryShelf.LATER_ARTICLES))
    if (section !in setOf("blog", "bible")) return@with null
    // The last colon segment of the id must be a positive number, so a blog item with id "post:42"
    // gets the key "blog:42".
    val entityId = id.substringAfterLast(':').toLongOrNull()?.takeIf { it > 0 } ?: return@with null
    val path = webUrl ?: return@with null
    if (!path.startsWith('/') && !path.startsWith("https://") && !path.startsWith("http://")) return@with null
    LibraryItem(shelf, "$section:$entityId", title, subtitle, imageUrl, kind = section, sourceUrl = path)
}
