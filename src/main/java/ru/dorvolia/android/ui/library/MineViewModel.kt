package ru.dorvolia.android.ui.library

import org.json.JSONObject
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.LibraryShelf

private val mediaShelves = setOf(
    LibraryShelf.FAVORITE_WORKS, LibraryShelf.LATER_WORKS,
    LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES,
)
private val mediaHistoryKinds = setOf(
    HistoryKind.WORK, HistoryKind.AUDIO, HistoryKind.VIDEO, HistoryKind.BOOK,
)

internal fun MineState.catalogueIds(): List<Long> =
    (
        libraryItems.filterKeys { it in mediaShelves }.values.flatten().mapNotNull { it.workId } +
            history.filter { it.kind in mediaHistoryKinds }.mapNotNull { it.workId }
        )
        .filter { it > 0 }
        .distinct()
        .sorted()

fun MineState.visibleContent(): MineState {
    val localIds = downloaded.map { it.page.id }.toSet() +
        savedBooks.map { it.workId }
    val localNotices = downloaded.associate { it.page.id to it.page.foreignAgentNotice }
    // Unavailable works stay visible when they are downloaded or saved locally.
    val hidden = unavailableWorks - localIds
    // Server-provided notices take precedence over those of downloaded works, even when null.
    fun notice(id: Long?) = if (foreignAgentNotices.containsKey(id)) foreignAgentNotices[id] else localNotices[id]
    val items = libraryItems.mapValues { (shelf, values) ->
        if (shelf !in mediaShelves) values
        else values.filter { it.workId !in hidden }.map { item ->
            if (item.workId in foreignAgentNotices || item.workId in localNotices) {
                // A missing or unparsable syncJson becomes an empty object, so its other fields
                // are dropped.
                val json = runCatching { item.syncJson?.let(::JSONObject) }.getOrNull() ?: JSONObject()
                // A null notice removes the key instead of storing null.
                item.copy(syncJson = json.put("foreignAgentNotice", notice(item.workId)).toString())
            } else item
        }
    }
    return copy(
        libraryItems = items,
        history = history.filterNot { it.kind in mediaHistoryKinds && it.workId in hidden }
            .map { it.copy(foreignAgentNotice = notice(it.workId) ?: it.foreignAgentNotice) },
    )
}
