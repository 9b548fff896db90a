/*
 * Reads playback positions, the main playlist, work history and downloaded playlists from the
 * legacy database into a LegacyMediaPreview. read runs in a fixed order: positions first, because
 * the playlist step overwrites the stopped track's entry, and audio history last, because it takes
 * titles from downloads, the queue and work history. Every table goes through rows and playlist
 * JSON through safeJson and tracks; skipped and the character budget span all tables and are never
 * reset.
 */
package ru.dorvolia.android.data.library

import android.database.Cursor
import org.json.JSONObject
import android.database.sqlite.SQLiteDatabase
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack

private fun text(cursor: Cursor, index: Int): String? =
    cursor.getString(index)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

private fun number(cursor: Cursor, index: Int): Long? =
    cursor.getString(index)?.toLongOrNull()

/**
 * Accepts a JSON string or number, so fileid 17 and "17" both read as 17; blank, null or longer
 * than max gives null.
 */
private fun JSONObject.field(key: String, max: Int): String? =
    (opt(key) as? String ?: (opt(key) as? Number)?.toString())
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it != "null" && it.length <= max }

internal class LegacyMediaImport(private val db: SQLiteDatabase, private val tables: Set<String>, private val task: CoroutineContext) {
    private var characters = 0L; private var skipped = 0

    fun read(): LegacyMediaPreview {
        val positions = linkedMapOf<Long, FilePosition>(); val collapsed = mutableSetOf<Long>()
        rows("FilePosition", listOf("fileid", "compositionid", "position", "lastPlayTimestamp"), listOf("filelength", "finished")) {
            // position and filelength are in milliseconds; lastPlayTimestamp must be positive and
            // at most one day ahead of now, and a missing finished counts as 0.
            val file = number(it, 0)?.takeIf { v -> v > 0 }; val work = number(it, 1)?.takeIf { v -> v > 0 }; val level = number(it, 2)?.takeIf { v -> v in 0..MAX_TIME_MS }; val updated = number(it, 3)?.takeIf { v -> v in 1..System.currentTimeMillis() + 86_400_000 }; val duration = number(it, 4)?.takeIf { v -> v in 1..MAX_TIME_MS } ?: 0L; val finished = number(it, 5) ?: 0L
            if (file == null || work == null || level == null || updated == null || finished !in 0..1) { skipped++; return@rows }
            if (file in collapsed) { skipped++; return@rows }
            // Otherwise the newer timestamp wins and the position is stored in seconds, clamped to
            // the duration and zeroed when finished: 125,400 ms with length 120,000 ms gives 120
            // s. A conflict adds 2 to skipped, counting both rows.
            val previous = positions[file]
            // The same file stored under different works is ambiguous: drop it entirely.
            if (previous != null && previous.workId != work.toString()) { positions.remove(file); collapsed += file; skipped += 2; return@rows }; if (previous == null || updated > previous.updatedAt) positions[file] = FilePosition(if (finished == 1L) 0 else (level / 1000).let { sec -> if (duration > 0) minOf(sec, duration / 1000) else sec }, duration / 1000, finished == 1L, true, updated, work.toString(), "audio")
        }
        val history = mutableListOf<HistoryEntry>()
        rows("HistoryCompositions", listOf("uid", "title", "lastTimestamp"), listOf("image")) {
            val id = number(it, 0)?.takeIf { v -> v > 0 }; val visited = number(it, 2)?.takeIf { v -> v in 1..System.currentTimeMillis() + 86_400_000 }
            if (id == null || visited == null) skipped++ else history += HistoryEntry(HistoryKind.WORK, id.toString(), text(it, 1) ?: "Название уточняется", imageUrl = text(it, 3), workId = id, visitedAt = visited)
        }
        val downloads = mutableListOf<LegacyDownloadedWork>()
        rows("DownloadedCompositions", listOf("uid", "title", "playlistJson"), listOf("image")) { cursor ->
            val work = number(cursor, 0)?.takeIf { it > 0 } ?: run { skipped++; return@rows }; val title = text(cursor, 1) ?: "Название уточняется"
            // Only tracks belonging to the row's own work are kept, one per file id; a row left
            // with none is skipped.
            val files = tracks(text(cursor, 2), title).map { (_, track) -> track }.filter { it.workId == work.toString() }.distinctBy { it.fileId }
            if (files.isEmpty()) skipped++ else downloads += LegacyDownloadedWork(work, title, text(cursor, 3), files)
        }
        var queue: PlaybackQueue? = null
        // Only the row with uid 1 is read; uid must exist but is not selected, so column indexes
        // stay 0 to 2.
        rows("MainPlaylist", listOf("playlistJson", "timeWhereStopped", "fileWhereStopped"), where = "uid=1", requiredExtra = listOf("uid")) {
            val index = number(it, 2)?.takeIf { n -> n in 0..999 }?.toInt(); val level = number(it, 1)?.takeIf { n -> n in 0..MAX_TIME_MS }
            if (index == null || level == null) { skipped++; return@rows }
            val all = tracks(text(it, 0), "Плейлист прежнего приложения")
            // fileWhereStopped is matched against positions in the original JSON array; if that
            // entry was dropped, the next kept entry is used, else the last. Stored 3 with kept
            // positions 0, 1 and 4 selects index 2.
            if (all.isEmpty()) { skipped++; return@rows }; val stored = all.indexOfFirst { (file, _) -> file == index }; val target = stored.takeIf { it >= 0 } ?: all.indexOfFirst { (file, _) -> file >= index }.takeIf { it >= 0 } ?: all.lastIndex
            // The queue id names the work when every track shares one work id, and is legacy:main
            // otherwise.
            queue = PlaybackQueue(if (all.map { it.second.workId }.distinct().singleOrNull()?.let { "work:$it:audio" }?.isNotEmpty() == true) "work:${all.map { it.second.workId }.distinct().single()}:audio" else "legacy:main", "Плейлист прежнего приложения", all.map { it.second }, stored.takeIf { it >= 0 } ?: target)
            // Only an exact match stores the stop time; without an earlier position of the same
            // work, updatedAt is 1, which keeps the entry out of the audio history below.
            if (stored >= 0) { val track = all[stored].second; val old = positions[track.fileId]?.takeIf { it.workId == track.workId }; positions[track.fileId] = FilePosition(level / 1000, old?.duration ?: 0, old?.finished == true && level / 1000 == 0L, true, old?.updatedAt ?: 1L, track.workId, "audio") }
        }
        // associateBy keeps the last value, so a queue track replaces a download track with the
        // same file id; history still holds only work entries here.
        val lookup = (downloads.flatMap { it.tracks } + queue?.tracks.orEmpty()).associateBy { it.fileId }; val works = history.associateBy { it.workId }
        // Each position with a real timestamp becomes an audio history entry, titled from a
        // matching track and named after the work from history or the track.
        positions.forEach { (file, state) -> if (state.updatedAt > 1) { val track = lookup[file]?.takeIf { it.workId == state.workId }; history += HistoryEntry(HistoryKind.AUDIO, "${state.workId}:$file", track?.title ?: "Название уточняется", works[state.workId.toLongOrNull()]?.title ?: track?.workTitle, track?.cover ?: works[state.workId.toLongOrNull()]?.imageUrl, state.workId.toLongOrNull(), file, visitedAt = state.updatedAt) } }
        val active = queue?.tracks?.get(queue!!.index)?.fileId
        // Positions are ordered active queue file first, then newest, capped at 400; history keeps
        // the first entry per kind and id, then is sorted newest first and capped at 400.
        return LegacyMediaPreview(positions.entries.sortedWith(compareByDescending<Map.Entry<Long, FilePosition>> { it.key == active }.thenByDescending { it.value.updatedAt }).take(400).associate { it.toPair() }, queue, history.distinctBy { it.kind to it.id }.sortedByDescending { it.visitedAt }.take(400), downloads.distinctBy { it.id }, skipped)
    }

    /**
     * Returns pairs of JSON array position and track so stored indexes can be matched;
     * urlFromDescription wins over uri. Invalid elements add to skipped, a rejected whole array
     * does not.
     */
    private fun tracks(raw: String?, workTitleExpected: String): List<Pair<Int, PlaybackTrack>> {
        if (raw == null || !safeJson(raw)) return emptyList(); val array = try { JSONArray(raw) } catch (e: Exception) { return emptyList() }; if (array.length() > 1_000) return emptyList(); return (0..<array.length()).mapNotNull { position ->
            task.ensureActive(); val item = array.optJSONObject(position) ?: return@mapNotNull null
            val file = item.field("fileid", 32)?.toLongOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            val work = item.field("compositionid", 32)?.toLongOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            val uri = address(item.field("urlFromDescription", 2048)) ?: address(item.field("uri", 2048)) ?: return@mapNotNull null
            position to PlaybackTrack("audio:$file", file, "audio", item.field("title", 500) ?: "Название уточняется", uri, work.toString(), workTitleExpected, item.field("author", 500), address(item.field("artworkUri", 2048)), 0L, uri)
        }.also { skipped += array.length() - it.size }
    }

    // Cheap structural pre-check before parsing: limits nesting depth and top-level item count.
    private fun safeJson(raw: String): Boolean {
        // Over 1,048,576 characters fails; commas at depth 1 count items, so [{},{}] has 2.
        // Bracket kinds are not paired, so [} passes here and is left for JSONArray to reject.
        if (raw.length > 1_048_576) return false; var depth = 0; var items = 1; var escaped = false; var string = false
        raw.forEach { ch -> if (string) { if (escaped) escaped = false else if (ch == '\\') escaped = true else if (ch == '"') string = false } else when (ch) { '"' -> string = true; ',' -> { if (depth == 1 && ++items > 1_000) return false }; '[', '{' -> if (++depth > 8) return false; ']', '}' -> if (--depth < 0) return false } }
        return !string && depth == 0
    }

    /**
     * Keeps the whole string, query included, and rejects user info; the scheme must be lower-case
     * http or https.
     */
    private fun address(raw: String?): String? = raw?.takeIf { try { val u = URI(it); u.scheme in setOf("http", "https") && !u.host.isNullOrBlank() && u.userInfo == null } catch (e: Exception) { false } }

    // Reads a legacy table, replacing missing optional columns with NULL and oversized or non-scalar values with NULL.
    private fun rows(table: String, columns: List<String>, optional: List<String> = emptyList(), where: String? = null, requiredExtra: List<String> = emptyList(), action: (Cursor) -> Unit) {
        // A missing table yields nothing, while a missing required or requiredExtra column adds
        // one to skipped and reads no rows.
        if (table !in tables) return; val present = db.rawQuery("PRAGMA table_info(\"$table\")", null).use { generateSequence { if (it.moveToNext()) it.getString(1) else null }.toSet() }; if ((columns + requiredExtra).any { it !in present }) { skipped++; return }
        // Each value must pass a character and a byte limit: title 500 and 2,000, image 2,048 and
        // 8,192, playlistJson 1,048,576 for both, anything else 32 and 128.
        val select = (columns + optional).joinToString(",") { column -> if (column !in present) "NULL AS \"$column\"" else "CASE WHEN typeof(\"$column\") IN ('text','integer','real') AND length(CAST(\"$column\" AS TEXT))<=${when(column){"image"->2_048; "title"->500; "playlistJson"->1_048_576; else->32}} AND length(CAST(\"$column\" AS BLOB))<=${if(column=="playlistJson")1_048_576 else when(column){"image"->8_192;"title"->2_000;else->128}} THEN CAST(\"$column\" AS TEXT) ELSE NULL END AS \"$column\"" }
        // More than 10,000 rows in one table, or over 2,097,152 characters across all tables read
        // by this instance, throws and fails the whole read.
        db.rawQuery("SELECT $select FROM \"$table\"${where?.let{" WHERE $it"}.orEmpty()} LIMIT 10001", null).use { c -> var rows = 0; while (c.moveToNext()) { task.ensureActive(); if (++rows > 10_000) throw IllegalStateException("Слишком много прежних записей."); for (i in 0..<(columns + optional).size) characters += c.getString(i)?.length ?: 0; if (characters > 2_097_152) throw IllegalStateException("Превышен безопасный размер прежних данных."); action(c) } }
    }

    companion object { private const val MAX_TIME_MS = 31_622_400_000L; private const val MAX_JSON = 1_048_576 }
}
