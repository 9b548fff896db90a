/*
 * Holds one library entry, made of a shelf, a string id and display fields, with addedAt
 * defaulting to the current wall-clock milliseconds when the object is built. The companion builds
 * work entries from a WorkPage.
 */
package ru.dorvolia.android.data.library

import org.json.JSONObject
import ru.dorvolia.android.data.work.WorkPage

data class LibraryItem(
    val shelf: LibraryShelf,
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val workId: Long? = null,
    val kind: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val sourceUrl: String? = null,
    val syncJson: String? = null
) {
    companion object {
        fun work(shelf: LibraryShelf, page: WorkPage): LibraryItem {
            // require throws IllegalArgumentException unless the shelf is FAVORITE_WORKS or
            // LATER_WORKS, so only work shelves can hold an entry built this way.
            require(shelf in setOf(LibraryShelf.FAVORITE_WORKS, LibraryShelf.LATER_WORKS))
            // The id is page.id as text while workId keeps the number. A null webUrl falls back to
            // a relative path: id 42 gives "/work/42". syncJson packs four flags into one JSON
            // string.
            return LibraryItem(
                shelf = shelf,
                id = page.id.toString(),
                title = page.title,
                subtitle = page.author,
                imageUrl = page.cover,
                workId = page.id,
                sourceUrl = page.webUrl ?: "/work/${page.id}",
                syncJson = JSONObject()
                    .put("hasAudio", page.audio != null)
                    .put("hasVideo", page.video != null)
                    .put("hasBook", page.books.isNotEmpty())
                    .put("foreignAgentNotice", page.foreignAgentNotice)
                    .toString()
            )
        }
    }
}
