/*
 * Scans the app's old SQLite database into an import preview without changing it. probeOwnStorage
 * reads three favorite tables through a local reader that enforces row and size limits, then
 * passes the same open connection and coroutine context to LegacyMediaImport for positions, the
 * queue, history and downloads. Everything found is hashed in sorted order into a fingerprint, and
 * the preview is returned in a Result; any exception other than cancellation becomes a failed
 * Result.
 */
package ru.dorvolia.android.data.library

import android.database.Cursor
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Null, blank after trimming, or longer than 2048 characters all give null; other values come back
 * trimmed.
 */
private fun Cursor.string(index: Int): String? =
    if (isNull(index)) null else getString(index).trim().takeIf { it.isNotEmpty() && it.length <= 2048 }

private fun Cursor.long(index: Int): Long? =
    if (isNull(index)) null else getString(index)?.toLongOrNull()

private fun Cursor.timestamp(index: Int): Long =
    long(index)?.takeIf { it in 1..<4_102_444_800_001 } ?: 0

// Читает только собственную базу приложения (DorvoliaDB), открытую в режиме чтения.
// Слишком длинные и нетекстовые значения отбрасываются уже в SQL, а в адреса
// попадают только ссылки http/https.
class LegacyLibraryImport(private val context: Context) {
    /**
     * Gives success(null) when the file is absent or holds nothing importable, and success with a
     * preview otherwise.
     */
    suspend fun probeOwnStorage(): Result<LegacyLibraryPreview?> = withContext(Dispatchers.IO) {
        // Captured so the row loops, which run outside suspend code, can still stop on
        // cancellation through ensureActive.
        val jobContext = coroutineContext
        try {
            val file = context.getDatabasePath("DorvoliaDB")
            if (!file.isFile) return@withContext Result.success(null)
            // The corruption handler below only closes the connection, whereas the platform
            // default handler deletes a corrupt database file.
            val prehistoricDatabase = SQLiteDatabase.openDatabase(
                file.path,
                null,
                SQLiteDatabase.OPEN_READONLY,
            ) {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }
            prehistoricDatabase.use { database ->
                val tables = database.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table'",
                    null,
                ).use { cursor ->
                    generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toSet()
                }
                val known = setOf(
                    "FavoriteCompositions",
                    "FavoriteAuthors",
                    "FavoriteTracks",
                    "FilePosition",
                    "MainPlaylist",
                    "HistoryCompositions",
                    "DownloadedCompositions",
                )
                // Having none of the known tables counts as an unknown format and fails the probe
                // instead of reporting nothing to import.
                if (tables.none { it in known }) error("Неизвестный формат прежней базы.")
                val items = ArrayList<LibraryItem>()
                var skipped = 0
                var textSize = 0L
                // A missing table is skipped silently, but a present table lacking any listed
                // column fails the whole probe; cursor indexes follow the columns array order.
                fun table(name: String, columns: Array<String>, consume: (Cursor) -> Unit) {
                    if (name !in tables) return
                    val present = database.rawQuery("PRAGMA table_info(\"$name\")", null).use { cursor ->
                        generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toSet()
                    }
                    check(columns.all(present::contains)) { "Неполная схема прежнего избранного." }
                    // Слишком длинные или нетекстовые значения заменяются на NULL прямо в запросе.
                    val expressions = columns.joinToString(",") { column ->
                        val maximum = when (column) {
                            "title" -> 500
                            "uri", "image" -> 2048
                            else -> 32
                        }
                        """CASE WHEN typeof("$column") IN ('text','integer','real') AND
                            length(CAST("$column" AS TEXT))<=$maximum THEN CAST("$column" AS TEXT)
                            ELSE NULL END AS "$column" """
                    }
                    // Fetching one row past the limit lets the loop detect a table over 10,000
                    // rows; that row aborts the probe.
                    database.rawQuery("SELECT $expressions FROM \"$name\" LIMIT 10001", null).use { cursor ->
                        var count = 0
                        while (cursor.moveToNext()) {
                            jobContext.ensureActive()
                            if (++count > 10_000) error("Слишком много старых записей; импорт остановлен без изменений.")
                            // textSize is shared by every table read here, so the
                            // 4,194,304-character cap applies to the three favorite tables
                            // together; NULLs add 0.
                            for (index in columns.indices) textSize += cursor.getString(index)?.length ?: 0
                            check(textSize <= 4_194_304L) { "Превышен безопасный размер избранного." }
                            consume(cursor)
                        }
                    }
                }
                table("FavoriteCompositions", arrayOf("uid", "title", "lastTimestamp", "image")) { cursor ->
                    val identity = cursor.long(0)
                    // A missing or non-positive uid is counted in skipped rather than failing.
                    if (identity == null || identity <= 0) skipped += 1 else {
                        val title = cursor.string(1)?.trim()
                            ?.takeIf {
                                // Blank titles, the literal null in any case, and generic
                                // Произведение placeholders are replaced by a neutral title.
                                it.isNotBlank() && !it.equals("null", true) && it != "Произведение" &&
                                    !it.startsWith("Произведение №")
                            }
                            ?: "Название уточняется"
                        items += LibraryItem(
                            shelf = LibraryShelf.FAVORITE_WORKS,
                            id = identity.toString(),
                            title = title,
                            imageUrl = cursor.string(3),
                            workId = identity,
                            addedAt = cursor.timestamp(2),
                        )
                    }
                }
                // Authors with no usable title get a name built from their uid, e.g. uid 42 gives
                // Автор №42.
                table("FavoriteAuthors", arrayOf("uid", "title", "lastTimestamp", "image")) { cursor ->
                    val identity = cursor.long(0)
                    if (identity == null || identity <= 0) skipped += 1 else {
                        items += LibraryItem(
                            shelf = LibraryShelf.FAVORITE_AUTHORS,
                            id = identity.toString(),
                            title = cursor.string(1) ?: "Автор №$identity",
                            imageUrl = cursor.string(3),
                            addedAt = cursor.timestamp(2),
                        )
                    }
                }
                table("FavoriteTracks", arrayOf("uid", "title", "compositionid", "uri", "lastTimestamp")) { cursor ->
                    val identity = cursor.long(0)
                    // compositionid arrives as text from the query, so it is parsed here; a
                    // missing or non-positive parent skips the row.
                    val parent = cursor.string(2)?.toLongOrNull()?.takeIf { it > 0 }
                    if (identity == null || identity <= 0 || parent == null) skipped += 1 else {
                        items += LibraryItem(
                            shelf = LibraryShelf.FAVORITE_FILES,
                            id = "legacy_$identity",
                            title = cursor.string(1) ?: "Файл из прежнего приложения",
                            subtitle = "Откройте произведение, чтобы выбрать файл",
                            workId = parent,
                            addedAt = cursor.timestamp(4),
                            sourceUrl = safeAddress(cursor.string(3)),
                        )
                    }
                }
                // The media reader keeps its own row and character limits, and its exceptions fail
                // the probe through the same catch.
                val media = LegacyMediaImport(database, tables, jobContext).read()
                // Skipped rows alone do not make a preview; at least one importable item is
                // needed.
                if (items.isEmpty() && media.positions.isEmpty() && media.queue == null &&
                    media.history.isEmpty() && media.downloads.isEmpty()
                ) {
                    return@withContext Result.success(null)
                }
                val digest = MessageDigest.getInstance("SHA-256")
                // Rows with distinct shelf and id hash the same in any table order; titles are not
                // hashed, so a title change alone keeps the fingerprint.
                items.sortedWith(compareBy({ it.shelf.name }, { it.id })).forEach { digest.update("${it.shelf}:${it.id}:${it.addedAt};".toByteArray()) }
                media.positions.toSortedMap().forEach { (uid, position) -> digest.update("audio:$uid:${position.toJson()};".toByteArray()) }
                media.queue?.let { digest.update("queue:${it.toJson()};".toByteArray()) }
                media.history.sortedWith(compareBy({ it.kind.name }, { it.id })).forEach { digest.update("history:${it.kind}:${it.id}:${it.visitedAt};".toByteArray()) }
                media.downloads.sortedBy { it.id }.forEach { work ->
                    digest.update("downloads:${work.id};".toByteArray())
                    work.tracks.forEach { digest.update("${it.fileId}:${it.url};".toByteArray()) }
                }
                val fingerprint = digest.digest().joinToString("") { "%02x".format(it) }
                // Items are hashed before deduplication but returned deduplicated by shelf and id,
                // keeping the first occurrence; skipped combines both readers' counts.
                Result.success(
                    LegacyLibraryPreview(
                        fingerprint = fingerprint,
                        items = items.distinctBy { it.shelf to it.id },
                        skipped = skipped + media.skipped,
                        media = media,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun safeAddress(raw: String?): String? = try {
        raw?.let(::URI)?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() && !it.path.isNullOrBlank() }
            ?.let { URI(it.scheme, null, it.host, it.port, it.path, null, null).toString() }
    } catch (_: Exception) {
        null
    }
}
