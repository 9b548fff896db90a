/*
 * Stores one visited item as flat fields, keeping its kind as a string.
 */
package ru.dorvolia.android.data.history

data class HistoryRecord(
    val owner: String,
    val kind: String,
    val id: String,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val workId: Long?,
    val fileId: Long?,
    val url: String?,
    val visitedAt: Long,
) {
    /**
     * An unknown kind name makes valueOf throw, and runCatching turns that into null; an entry
     * that fails isHistoryContent also yields null.
     */
    fun entry(): HistoryEntry? = runCatching { HistoryEntry(HistoryKind.valueOf(kind), id, title, subtitle, imageUrl, workId, fileId, url, visitedAt).takeIf(HistoryEntry::isHistoryContent)
    }.getOrNull()
}
