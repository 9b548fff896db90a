/*
 * Finds completed ExoPlayer downloads kept in an older on-device cache and copies them into single
 * files. The constructor opens the ExoPlayer database read-only and lists its tables. It then
 * scans "DownloadDorvolia" folders under the external and internal files directories and records
 * span files per resource. A root is recorded only when one .uid file in it names an existing
 * index table. audio() resolves a track to one fully covered set of spans, and copy() joins those
 * spans into a target file; close() releases the database.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.dorvolia.android.player.PlaybackTrack

/**
 * task is the job checked during the directory scan in init, so cancelling it aborts construction.
 */
class LegacyDownloadCache(
    context: Context,
    private val task: CoroutineContext
) : Closeable {
    private data class Span(val position: Long, val file: File, val bytes: Long)
    /**
     * spans maps a resource id to the span files found for it under one root.
     */
    private data class Cache(val table: String, val spans: Map<Long, List<Span>>)

    private val source = context.getDatabasePath("exoplayer_internal.db")
    /**
     * db stays null when the database file is absent, and then audio() always returns null; the
     * corruption handler only closes the database and ignores errors from that close.
     */
    private val db = source.takeIf(File::isFile)?.let {
        SQLiteDatabase.openDatabase(it.path, null, SQLiteDatabase.OPEN_READONLY) {
            try {
                it.close()
            } catch (error: Exception) {
            }
        }
    }
    private val caches = mutableListOf<Cache>()
    /**
     * A failure here or in init would leave no object to call close() on, so the database is
     * closed before the error is rethrown.
     */
    private val tables: Set<String> = try {
        db?.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)?.use { c ->
            buildSet<String> { while (c.moveToNext()) add(c.getString(0)) }
        } ?: emptySet()
    } catch (error: Exception) {
        db?.close()
        throw error
    }

    init {
        try {
            // distinctBy stops a directory from being scanned twice when both calls return the
            // same path.
            listOfNotNull(context.getExternalFilesDir(null), context.filesDir).distinctBy { it.absolutePath }
                .forEach { parent ->
                    val root = File(parent, "DownloadDorvolia")
                    if (
                        root.isDirectory &&
                        !Files.isSymbolicLink(root.toPath()) &&
                        root.canonicalFile.parentFile == parent.canonicalFile
                    ) readRoot(root)
                }
        } catch (error: Exception) {
            db?.close()
            throw error
        }
    }

    /**
     * Breadth-first walk: the root is depth 0, and only subfolders named with one or two digits
     * are queued at depth 1; nothing deeper is visited.
     */
    private fun readRoot(root: File) {
        val folders = ArrayDeque<Pair<File, Int>>()
        folders.add(root to 0)
        val spans = mutableMapOf<Long, MutableList<Span>>()
        var id: String? = null
        var seen = 0
        while (folders.isNotEmpty()) {
            val (folder, depth) = folders.removeFirst()
            Files.newDirectoryStream(folder.toPath()).use { items ->
                for (path in items) {
                    task.ensureActive()
                    // The cap counts every entry in every folder, including ones later skipped.
                    if (++seen > 10_000) error("Слишком много фрагментов прежних загрузок.")
                    if (Files.isSymbolicLink(path)) continue
                    val item = path.toFile()
                    val itemPath = item.canonicalPath
                    // Entries whose canonical path leaves the root are ignored.
                    if (!itemPath.startsWith(root.canonicalPath + File.separator)) continue
                    if (item.isDirectory && depth == 0 && item.name.matches(Regex("\\d{1,2}"))) {
                        folders.add(item to 1)
                    }
                    // Only a top-level .uid file counts, and a second one makes the root
                    // ambiguous.
                    if (depth == 0 && item.name.matches(Regex("[0-9a-f]{1,16}\\.uid"))) {
                        if (id != null) error("Неоднозначный индекс прежнего кеша.")
                        id = item.name.removeSuffix(".uid")
                    }
                    // For example, "12.4096.77.v3.exo" gives resource 12 and offset 4096; numbers
                    // that overflow Long are skipped.
                    val parts = SPAN.matchEntire(item.name) ?: continue
                    val resourceId = parts.groupValues[1].toLongOrNull() ?: continue
                    val offset = parts.groupValues[2].toLongOrNull() ?: continue
                    val bytes = item.length()
                    if (item.isFile && bytes > 0) {
                        spans.getOrPut(resourceId) { mutableListOf() } += Span(offset, item, bytes)
                    }
                }
            }
        }
        val cacheId = id
        // Without a .uid file or its table, the spans from this root are dropped.
        if (cacheId != null) {
            val table = "ExoPlayerCacheIndex$cacheId"
            if (table in tables) caches += Cache(table, spans)
        }
    }

    fun audio(track: PlaybackTrack): LegacyCachedAudio? {
        val database = db ?: return null
        if ("ExoPlayerDownloads" !in tables) return null
        // Only text or integer values up to 32 characters are returned, so other stored types read
        // as null and the method returns null; LIMIT 2 is there to detect a duplicate row.
        val download = database.rawQuery(
            "SELECT ${
                listOf("content_length", "bytes_downloaded").joinToString(",") {
                    "CASE WHEN typeof($it) IN ('text','integer') AND " +
                        "length(CAST($it AS TEXT))<=32 THEN CAST($it AS TEXT) ELSE NULL END"
                }
            },\n" +
                "            CASE WHEN typeof(custom_cache_key)='text' AND length(custom_cache_key)<=2048\n" +
                "            THEN custom_cache_key ELSE NULL END FROM ExoPlayerDownloads " +
                "WHERE id=? AND uri=? AND state=3 LIMIT 2",
            arrayOf("${track.workId}_${track.url}", track.url)
        ).use { c ->
            if (!c.moveToFirst()) return null
            val content = c.getString(0)?.toLongOrNull() ?: return null
            val downloaded = c.getString(1)?.toLongOrNull() ?: return null
            // For example, content -1 with downloaded 5000 gives 5000, but content 5000 with
            // downloaded 4000 gives null.
            val bytes = content.takeIf { it > 0 } ?: downloaded
            if (bytes <= 0 || bytes > MAX_FILE_BYTES || downloaded != bytes) return null
            val key = c.getString(2) ?: track.url
            if (c.moveToNext()) return null
            key to bytes
        }
        return caches.mapNotNull { cache ->
            val (key, total) = download
            // The table name comes from a hex id checked by regex and found in tables.
            val resource = database.rawQuery(
                "SELECT CASE WHEN typeof(id)='integer' THEN id ELSE NULL END FROM \"${
                    cache.table
                }\" WHERE \"key\"=? LIMIT 2",
                arrayOf(key)
            ).use { c ->
                if (!c.moveToFirst()) return@mapNotNull null
                val value = c.getString(0)?.toLongOrNull() ?: return@mapNotNull null
                if (c.moveToNext()) return@mapNotNull null
                value
            }
            val spans = cache.spans[resource].orEmpty().sortedBy(Span::position)
            // Spans must cover the whole file contiguously from offset 0.
            var expected = 0L
            for (span in spans) {
                // With total 300, spans (0,100) and (100,200) pass; a gap, an overlap or a span
                // past the total rejects the cache.
                if (span.position != expected || span.bytes > total - expected) return@mapNotNull null
                expected += span.bytes
            }
            if (expected != total) return@mapNotNull null
            // singleOrNull returns null when more than one cache yields a complete file.
            LegacyCachedAudio(track, expected, spans.map(Span::file))
        }.singleOrNull()
    }

    /**
     * Cancellation is checked against the caller's context, not task.
     */
    suspend fun copy(audio: LegacyCachedAudio, target: File) {
        val context = coroutineContext
        var written = 0L
        val buffer = ByteArray(64 * 1024)
        target.outputStream().buffered().use { output ->
            for (file in audio.parts) {
                file.inputStream().buffered().use { input ->
                    while (true) {
                        context.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The check runs before the write, so the output never grows past
                        // audio.bytes when a part has grown since scanning.
                        if (count.toLong() > audio.bytes - written) {
                            error("Прежний файл изменился во время переноса.")
                        }
                        output.write(buffer, 0, count)
                        written += count.toLong()
                    }
                }
            }
        }
        // This catches parts that shrank, as well as a target whose length differs from
        // audio.bytes.
        if (written != audio.bytes || target.length() != audio.bytes) {
            error("Прежний файл сохранился не полностью.")
        }
    }

    override fun close() {
        db?.close()
    }

    companion object {
        private val SPAN = Regex("(\\d+)\\.(\\d+)\\.(\\d+)\\.v3\\.exo")
        private const val MAX_FILE_BYTES = 100L * 1024 * 1024 * 1024
    }
}
