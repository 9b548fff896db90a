/*
 * Sorts offline entries into a work page's layout order (audio tracks, then video tracks, then
 * each book's formats) and drops cover entries.
 */
@file:JvmName("OfflineEntryOrderKt")

package ru.dorvolia.android.data.offline

import ru.dorvolia.android.data.work.WorkPage

fun orderedVisibleEntries(
    page: WorkPage,
    entries: List<OfflineEntry>,
): List<OfflineEntry> {
    // Maps each expected key to its rank; entries with equal or missing ranks fall back to
    // addedAt, then key.
    val order = mutableMapOf<String, Int>()
    fun register(key: String) {
        // putIfAbsent keeps the first rank for a repeated key; order.size gives the next rank, so
        // ranks run 0, 1, 2.
        order.putIfAbsent(key, order.size)
    }

    for (audio in page.audio?.tracks.orEmpty()) {
        register("audio:" + page.id + ":" + audio.fileId)
    }
    for (video in page.video?.tracks.orEmpty()) {
        register("video:" + page.id + ":" + video.fileId)
    }
    for (book in page.books) {
        for (format in book.formats) {
            // Book keys include the format, so each format of one book file gets its own rank.
            register("book:" + page.id + ":" + book.fileId + ":" + format.key)
        }
    }
    // Entries follow the page's track and book order; unknown keys go last.
    return entries
        .asSequence()
        .filterNot { it.kind == "cover" }
        .sortedWith(
            compareBy<OfflineEntry> { order[it.key] ?: Int.MAX_VALUE }
                .thenBy { it.addedAt }
                .thenBy { it.key },
        )
        .toList()
}
