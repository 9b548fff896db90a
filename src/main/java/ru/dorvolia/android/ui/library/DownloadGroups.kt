/*
 * Groups offline works and saved reader books by work id for a download category, then picks what
 * a group's listen, watch or read action opens. downloadGroups builds the groups, and actionTarget
 * reads one group's entries and books.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.offline.OfflineWork
import ru.dorvolia.android.data.reading.ReaderSavedBook
import ru.dorvolia.android.ui.home.HomeContentAction

internal fun DownloadGroup.actionTarget(action: HomeContentAction): DownloadOpenTarget? {
    val kind = when (action) {
        HomeContentAction.LISTEN -> "audio"
        HomeContentAction.WATCH -> "video"
        HomeContentAction.READ -> "book"
    }
    // Only READY entries of the action's kind count, so queued or paused files never open.
    val files = entries.filter { it.kind == kind && it.status == OfflineStatus.READY }
    if (action == HomeContentAction.READ) {
        // One saved book plus one ready book file gives 2, so the reader must choose.
        if (books.size + files.size > 1) return DownloadOpenTarget.ChooseBook
        books.singleOrNull()?.let { return DownloadOpenTarget.Book(it.bookId) }
    }
    // Yields null when no ready file of that kind exists.
    return files.firstOrNull()?.let(DownloadOpenTarget::File)
}

internal fun downloadGroups(
    works: List<OfflineWork>,
    books: List<ReaderSavedBook>,
    category: DownloadCategory
): List<DownloadGroup> {
    val workById = works.associateBy { it.page.id }
    val booksByWork = books.groupBy(ReaderSavedBook::workId)
    // Work ids come first, then ids known only from books, and distinct keeps first-seen order.
    val workIds = works.map { it.page.id } + books.map(ReaderSavedBook::workId)
    return workIds.distinct().mapNotNull { workId ->
        val work = workById[workId]
        val entries = work?.visibleEntries.orEmpty().filter {
            category.kind == null || category.kind == it.kind
        }
        val groupBooks = if (category in setOf(DownloadCategory.ALL, DownloadCategory.BOOKS)) {
            booksByWork[workId].orEmpty()
        } else {
            emptyList()
        }
        // Works with neither matching files nor books are left out
        if (entries.isNotEmpty() || groupBooks.isNotEmpty()) {
            DownloadGroup(workId, work, entries, groupBooks)
        } else {
            null
        }
    }
}
