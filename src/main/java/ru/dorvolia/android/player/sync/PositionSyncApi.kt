/*
 * Reads and writes saved user state at the localstorage endpoint over HttpURLConnection, on the IO
 * dispatcher, and turns each exchange into a Result. pull sends a GET with an optional
 * If-None-Match header. push first prepares a delta, then sends the prepared body with a PUT.
 * request builds the connection, maps the status, reads a size-capped body and decodes file
 * positions and book progress itself, while library and account decoding are delegated. Failures
 * from HTTP status codes or exceptions carry a diagnostic built from the method, elapsed time and
 * the status or exception.
 */
package ru.dorvolia.android.player.sync

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

import org.json.JSONObject

import ru.dorvolia.analytics.AnalyticsArea
import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticCode
import ru.dorvolia.analytics.DiagnosticMethod
import ru.dorvolia.analytics.DiagnosticOperation
import ru.dorvolia.android.data.library.LibrarySyncState
import ru.dorvolia.android.data.library.decodeLibrarySync
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.sync.decodeAccountState
import ru.dorvolia.android.data.sync.AccountValue
import ru.dorvolia.android.player.FilePosition

/**
 * `/profile/api/localstorage` synchronizes file positions, reading progress,
 * library state and account values. `pull` reads the stored state, sending the
 * current ETag when one is known; `push` uploads a prepared delta of the local state.
 */
class PositionSyncApi(private val origin: String = System.getProperty("dorvolia.api.origin") ?: "https://media-library.example") {

    /**
     * Snapshot comes only from a successful GET, Unchanged only from a 304 on a GET, and Uploaded
     * only from a PUT whose reply has ok set to true. Every other outcome is a Failure.
     */
    sealed interface Result {
        data class Snapshot(
            /** The current `dorvolia_file_positions` object from the server. */
            val positions: Map<Long, FilePosition>,
            /** The validator to send back on the next request. */
            val etag: String?,
            /** The current `dorvolia_book_progress` object. */
            val books: Map<Long, ReaderProgress> = emptyMap(),
            /** Library data decoded together with the server's removals. */
            val library: LibrarySyncState = LibrarySyncState(),
            /** Account values decoded together with the server's key metadata. */
            val account: List<AccountValue> = emptyList(),
        ) : Result
        data object Unchanged : Result
        data object Uploaded : Result
        /**
         * status is null when the failure came from an exception or an unusable payload.
         * diagnostic is null for the 413 cases and for payload-level failures; only non-2xx
         * replies fill in both.
         */
        data class Failure(
            val status: Int? = null,
            val diagnostic: AnalyticsDiagnostic? = null,
        ) : Result
    }

    /**
     * A null or blank etag sends no If-None-Match header, so the server cannot answer with
     * Unchanged.
     */
    suspend fun pull(token: String, etag: String? = null): Result =
        request(method = "GET", token = token, body = null, etag = etag)

    suspend fun push(
        token: String,
        positions: Map<Long, FilePosition>,
        books: Map<Long, ReaderProgress> = emptyMap(),
        library: LibrarySyncState = LibrarySyncState(),
        account: List<AccountValue> = emptyList(),
    ): Result {
        // If preparation returns null, the result is reported as 413 and no request is made.
        val prepared = prepare(StateSyncDelta(positions, books, library, account))
            ?: return Result.Failure(413)
        return push(token, prepared)
    }

    /**
     * Runs prepareSyncDelta on the IO dispatcher, so preparation can happen separately from the
     * internal push overload that uploads the result.
     */
    internal suspend fun prepare(delta: StateSyncDelta): PreparedSyncDelta? {
        return withContext(Dispatchers.IO) { prepareSyncDelta(delta) }
    }

    /**
     * etag is always null here, so a PUT never sends If-None-Match.
     */
    internal suspend fun push(
        token: String,
        prepared: PreparedSyncDelta,
    ): Result = request(
        method = "PUT",
        token = token,
        body = prepared.body,
        etag = null,
    )

    private suspend fun request(
        method: String,
        token: String,
        body: JSONObject?,
        etag: String?,
    ): Result = withContext(Dispatchers.IO) {
        val startedAt = System.nanoTime()
        // Declared outside try so that finally can disconnect it, even when setup throws partway.
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("$origin/profile/api/localstorage")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 15000
                // Redirects are not followed, so a 3xx reply becomes a Failure carrying that
                // status.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Dorvolia-Sync-Features", "saved-state-v1")
                setRequestProperty("Authorization", "Bearer $token")
                if (!etag.isNullOrBlank()) setRequestProperty("If-None-Match", etag)
            }
            if (body != null) {
                connection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8",
                )
                connection.doOutput = true
                // doOutput must be set before outputStream is opened, and the body must be written
                // before responseCode is read, because reading responseCode completes the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // A 304 counts as Unchanged only for GET; for a PUT it falls through to the non-2xx
            // Failure.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && method == "GET") {
                return@withContext Result.Unchanged
            }
            if (code !in 200..299) {
                return@withContext Result.Failure(
                    status = code,
                    diagnostic = diagnostic(method, startedAt, status = code),
                )
            }
            val response = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Throws CancellationException between reads, which the catch below rethrows
                    // instead of turning into a Failure.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Responses larger than 32 MiB are rejected.
                    if (response.size() + read > 32 * 1024 * 1024) {
                        // The check runs before writing, so a body of exactly 33554432 bytes
                        // passes and one byte more fails, with no diagnostic.
                        return@withContext Result.Failure(status = 413)
                    }
                    response.write(buffer, 0, read)
                }
            }
            // A non-JSON body throws JSONException, which the generic catch turns into a Failure
            // with a diagnostic.
            val payload = JSONObject(response.toString(Charsets.UTF_8.name()))
            if (method == "PUT") {
                // A missing ok field reads as false and yields a bare Failure.
                return@withContext if (payload.optBoolean("ok")) Result.Uploaded
                else Result.Failure()
            }
            val data = payload.optJSONObject("data") ?: return@withContext Result.Failure()
            // Positions arrive as a JSON string inside data. A missing key gives "{}" and an empty
            // map; an unparsable string throws into the generic catch.
            val rawPositions = JSONObject(data.optString("dorvolia_file_positions", "{}"))
            val positions = mutableMapOf<Long, FilePosition>()
            for (rawId in rawPositions.keys()) {
                // Bad entries are skipped one by one rather than failing the pull: keys such as
                // "0", "-3" or "abc" are dropped.
                val episodeId = rawId.toLongOrNull()?.takeIf { it > 0L } ?: continue
                val raw = rawPositions.optJSONObject(rawId) ?: continue
                val position = FilePosition.fromJson(raw) ?: continue
                // Both checks drop an entry whose updatedAt is not positive or whose kind is
                // anything other than empty, audio or video.
                if (position.updatedAt <= 0L) continue
                if (position.kind !in setOf("", "audio", "video")) continue
                positions[episodeId] = position
            }
            val books = mutableMapOf<Long, ReaderProgress>()
            val rawBooks = JSONObject(data.optString("dorvolia_book_progress", "{}"))
            for (rawId in rawBooks.keys()) {
                val bookId = rawId.toLongOrNull()?.takeIf { it > 0L } ?: continue
                val raw = rawBooks.optJSONObject(rawId) ?: continue
                // A missing bookId is filled in from the key. An explicit one must match it: key
                // "12" holding bookId 7 is dropped by the check below.
                if (!raw.has("bookId")) raw.put("bookId", bookId)
                val progress = ReaderProgress.fromJson(raw) ?: continue
                if (progress.bookId != bookId || progress.updatedAt <= 0L) continue
                books[bookId] = progress
            }
            Result.Snapshot(
                positions = positions,
                etag = connection.getHeaderField("ETag"),
                books = books,
                library = decodeLibrarySync(data, payload.optJSONObject("removals")),
                account = decodeAccountState(data, payload.optJSONObject("keyMeta")),
            )
        } catch (cause: CancellationException) {
            // Must come before the Exception catch; otherwise cancellation would be swallowed into
            // a Failure.
            throw cause
        } catch (cause: Exception) {
            Result.Failure(
                diagnostic = diagnostic(method, startedAt, cause = cause),
            )
        } finally {
            // Runs on every path, including the early returns inside withContext.
            connection?.disconnect()
        }
    }

    /**
     * code is HTTP when a status is given and FAILURE otherwise. Any method other than GET is
     * recorded as SYNC_PUSH with PUT. Duration example: a start of 1_000_000_000 ns and a current
     * time of 1_250_000_000 ns give 250 ms.
     */
    private fun diagnostic(
        method: String,
        startedAt: Long,
        cause: Throwable? = null,
        status: Int? = null,
    ): AnalyticsDiagnostic {
        val operation = if (method == "GET") DiagnosticOperation.SYNC_PULL
        else DiagnosticOperation.SYNC_PUSH
        return AnalyticsDiagnostic.capture(
            operation = operation,
            cause = cause,
            properties = AnalyticsProperties(
                area = AnalyticsArea.USER_STATE,
                statusCode = status,
            ),
            code = if (status != null) DiagnosticCode.HTTP else DiagnosticCode.FAILURE,
            method = if (method == "GET") DiagnosticMethod.GET else DiagnosticMethod.PUT,
            durationMillis = (System.nanoTime() - startedAt) / 1_000_000,
        )
    }
}
