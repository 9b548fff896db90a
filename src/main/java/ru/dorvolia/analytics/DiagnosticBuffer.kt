/*
 * Deduplicates diagnostics by fingerprint into at most 32 pending records and reports them in
 * byte-limited batches. The journal is read once, on the first offer or flush, and rewritten after
 * each new record, each flush that reports, and each clear. Reported fingerprints enter a seen set
 * of at most 256, so later offers of them are ignored.
 */
package ru.dorvolia.analytics

import java.security.NoSuchAlgorithmException
import org.json.JSONObject

const val DIAGNOSTIC_BATCH_BYTES = 16000
const val DIAGNOSTIC_INTERVAL_MS = 300_000L
const val DIAGNOSTIC_PENDING_LIMIT = 32
const val DIAGNOSTIC_SEEN_LIMIT = 256

/** Device-local deduplication and offline durability for diagnostics. */
class DiagnosticBuffer(private val journal: DiagnosticJournal, private val scope: String) {
    private val pending = LinkedHashMap<String, DiagnosticRecord>()
    private val seen = LinkedHashSet<String>()
    private var loaded = false

    private fun load() {
        if (!loaded) {
            val stored = journal.read()
            seen += stored.seen.takeLast(DIAGNOSTIC_SEEN_LIMIT)
            // At most 32 stored records are restored, skipping any whose id was already reported.
            stored.pending.take(DIAGNOSTIC_PENDING_LIMIT).filterNot { it.id in seen }.forEach { pending[it.id] = it }
            loaded = true
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun offer(value: AnalyticsDiagnostic, now: Long) {
        load()
        val id = value.fingerprint(scope)
        if (id in seen) return
        pending[id]?.let {
            // Later details overwrite earlier keys; this merge is not checkpointed here and
            // reaches the journal with the next write.
            pending[id] = it.copy(
                details = it.details + value.details,
                last = now,
                occurrences = (it.occurrences + 1).coerceAtMost(1_000_000),
            )
            return
        }
        // With 32 records pending, new fingerprints are dropped while existing ones still merge.
        if (pending.size >= DIAGNOSTIC_PENDING_LIMIT) return
        pending[id] = DiagnosticRecord(id, value.details + ("release" to scope), now, now)
        checkpoint()
    }

    fun flush(report: (String, Map<String, Any>) -> Unit) {
        load()
        val batch = mutableListOf<DiagnosticRecord>()
        // Up to five records are tried in insertion order, stopping at the first whose addition
        // pushes the serialized errors past 15488 bytes; if the first alone is too large, nothing
        // is reported.
        for (record in pending.values.take(5)) {
            val candidate = batch + record
            // Keep headroom below the batch byte limit for the remaining fields.
            if (JSONObject(mapOf("errors" to candidate.map { it.attributes() })).toString().encodeToByteArray().size > DIAGNOSTIC_BATCH_BYTES - 512) break
            batch += record
        }
        if (batch.isEmpty()) return
        report("diagnostics_batch", mapOf("errors" to batch.map { it.attributes() }, "count" to batch.size, "schema_version" to 1, "release" to scope))
        batch.forEach {
            // Records leave pending only after report returns, so a throwing report keeps them.
            pending.remove(it.id)
            seen += it.id
        }
        // Insertion order makes first() the oldest seen id.
        while (seen.size > DIAGNOSTIC_SEEN_LIMIT) seen.remove(seen.first())
        checkpoint()
    }

    fun clear() {
        // Marking loaded stops a later load from restoring the journal contents being erased.
        loaded = true
        pending.clear()
        seen.clear()
        checkpoint()
    }

    private fun checkpoint() {
        // Write failures are swallowed and the in-memory state is kept either way.
        try {
            journal.write(DiagnosticState(pending.values.toList(), seen.toList()))
        } catch (e: Exception) {
        }
    }
}
