/*
 * Stores buffer state as one JSON document in an AtomicFile. Reading is tolerant: any exception,
 * including an oversized or malformed file, yields an empty state, and entries failing the id or
 * details checks are skipped individually. Writing serializes fully before touching the file and
 * rethrows failures after abandoning the partial write.
 */
package ru.dorvolia.analytics

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Atomic file backend for the diagnostic journal. */
class FileDiagnosticJournal(file: File) : DiagnosticJournal {
    private val atomic = AtomicFile(file)

    override fun read(): DiagnosticState = try {
        val root = atomic.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Input over 256 KiB fails this check, which the outer catch turns into an empty
                // state.
                require(output.size() + read <= 256 * 1024)
                output.write(buffer, 0, read)
            }
            JSONObject(output.toString(Charsets.UTF_8.name()))
        }
        val seen = root.optJSONArray("seen") ?: JSONArray()
        val pending = root.optJSONArray("pending") ?: JSONArray()
        // Only the first 32 pending and first 256 seen entries of the file are considered.
        DiagnosticState(
            pending = (0 until minOf(pending.length(), DIAGNOSTIC_PENDING_LIMIT)).mapNotNull { index ->
                pending.optJSONObject(index)?.let { item ->
                    val id = item.optString("id")
                    // Ids must be exactly 64 lowercase hex characters; anything else drops the
                    // entry.
                    if (!Regex("[0-9a-f]{64}").matches(id)) return@let null
                    val details = item.optJSONObject("details") ?: return@let null
                    val restored = AnalyticsDiagnostic.restore(details.keys().asSequence().associateWith(details::get))
                    // Records whose restored details lack an operation value are dropped; missing
                    // first or last read as 0, and occurrences defaults to 1, clamped to
                    // 1..1,000,000.
                    DiagnosticRecord(
                        id = id,
                        details = restored.takeIf { it["operation"] != null } ?: return@let null,
                        first = item.optLong("first"),
                        last = item.optLong("last"),
                        occurrences = item.optInt("occurrences", 1).coerceIn(1, 1_000_000),
                    )
                }
            },
            seen = (0 until minOf(seen.length(), DIAGNOSTIC_SEEN_LIMIT)).mapNotNull { index ->
                seen.optString(index).takeIf { Regex("[0-9a-f]{64}").matches(it) }
            },
        )
    } catch (e: Exception) {
        DiagnosticState()
    }

    @Throws(IOException::class, JSONException::class)
    override fun write(state: DiagnosticState) {
        // Creates the parent directory so the first write can succeed.
        atomic.baseFile.parentFile?.mkdirs()
        // Serializing before startWrite means a JSON error leaves the existing file untouched.
        val data = JSONObject()
            .put("seen", JSONArray(state.seen))
            .put("pending", JSONArray(state.pending.map { record ->
                JSONObject()
                    .put("id", record.id)
                    .put("details", JSONObject(record.details))
                    .put("first", record.first)
                    .put("last", record.last)
                    .put("occurrences", record.occurrences)
            }))
            .toString()
            .encodeToByteArray()
        var stream: FileOutputStream? = null
        try {
            stream = atomic.startWrite()
            stream.write(data)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial write so the previous file stays in place, then rethrows for
            // the caller.
            atomic.failWrite(stream)
            throw error
        }
    }
}
