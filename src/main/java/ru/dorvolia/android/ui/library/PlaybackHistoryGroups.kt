/*
 * Builds the audio or video history groups from the history entries. Entries of the requested kind
 * are grouped per work or per file. Each group's HomeItem takes its title, author and cover from
 * the loaded work page first. Next comes the newest WORK-kind entry for that work, then the
 * group's own entries.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.work.WorkPage

internal fun playbackHistoryGroups(
    history: List<HistoryEntry>,
    kind: HistoryKind,
    pages: Map<Long, WorkPage> = emptyMap(),
): List<PlaybackHistoryGroup> {
    // Any other kind throws IllegalArgumentException.
    require(kind == HistoryKind.AUDIO || kind == HistoryKind.VIDEO)

    // After the descending sort, distinctBy keeps the newest WORK entry per workId.
    val workFallbackByWorkId = history
        .filter { it.kind == HistoryKind.WORK }
        .sortedByDescending { it.visitedAt }
        .distinctBy { it.workId }
        .associateBy { it.workId }

    return history
        .filter { it.kind == kind }
        .sortedByDescending { it.visitedAt }
        .groupBy { entry -> entry.workId?.takeIf { it > 0 }?.let { "work:$it" } ?: "file:${entry.id}" }
        .map { (key, entries) ->
            val workId = entries.first().workId?.takeIf { it > 0 }
            // File groups have a null workId, so no page or fallback is found.
            val page = pages[workId]
            val fallback = workId?.let { workFallbackByWorkId[it] }
            val workTitle = page?.title?.takeIf { it.isNotBlank() }
                ?: fallback?.title?.takeIf { it.isNotBlank() }
                ?: entries.firstNotNullOfOrNull { it.subtitle?.takeIf(String::isNotBlank) }
                ?: entries.first().title
            // The kind is part of the key, so one work gets distinct item keys in the audio and
            // video rails.
            val historyKey = "history:${kind.name}:$key"
            PlaybackHistoryGroup(
                kind = kind,
                key = key,
                entries = entries,
                item = HomeItem(
                    historyKey,
                    "media",
                    workTitle,
                    page?.author ?: fallback?.subtitle,
                    null,
                    page?.cover?.takeIf { it.isNotBlank() }
                        ?: fallback?.imageUrl?.takeIf { it.isNotBlank() }
                        ?: entries.firstNotNullOfOrNull { it.imageUrl?.takeIf(String::isNotBlank) },
                    workId?.let { "/work/$it" },
                    if (kind == HistoryKind.AUDIO) "Вы слушали" else "Вы смотрели",
                    null,
                    "work",
                    kind == HistoryKind.AUDIO,
                    kind == HistoryKind.VIDEO,
                    workId = workId,
                    foreignAgentNotice = page?.foreignAgentNotice ?: entries.firstNotNullOfOrNull { it.foreignAgentNotice },
                ),
            )
        }
}
