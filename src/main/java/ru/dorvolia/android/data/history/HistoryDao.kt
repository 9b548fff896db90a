/*
 * Declares owner-scoped storage of history records, addressed by kind plus a string id or numeric
 * work id, with per-owner import records and unscoped count and trim operations.
 */
package ru.dorvolia.android.data.history

interface HistoryDao {
    fun list(owner: String): List<HistoryRecord>

    fun visitedAt(owner: String, kind: String, id: String): Long?

    fun put(record: HistoryRecord)

    fun putIfAbsent(record: HistoryRecord)

    /**
     * This overload reads a nullable url, while the three-argument overload below takes a url and
     * returns an Int.
     */
    fun artwork(owner: String, workId: Long): String?

    fun artwork(owner: String, workId: Long, url: String): Int

    fun remove(owner: String, kind: String, id: String): Int

    fun removeWork(owner: String, kind: String, workId: Long): Int

    fun clear(owner: String, kinds: List<String>): Int

    fun count(): Int

    fun imported(owner: String): Boolean

    fun imported(record: HistoryImportRecord)

    fun removeImport(owner: String)

    fun trimImports()

    fun trim()
}
