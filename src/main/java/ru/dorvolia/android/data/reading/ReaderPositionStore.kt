/*
 * Stores per-owner reading positions in the local database and tracks which ones still need
 * sending to a remote side. Every operation runs through io, on the IO dispatcher under the
 * database lock, so calls never interleave. Local saves mark positions dirty. dirty hands them
 * out, acknowledge clears them after confirmation, and merge applies newer remote positions. Saves
 * and claimGuest are announced on changes, while merge and claimGuest are announced on
 * remoteChanges.
 */
@file:JvmName("ReaderPositionStoreKt")

package ru.dorvolia.android.data.reading

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import ru.dorvolia.android.data.storage.latestAutomaticEntries
import kotlin.math.abs

class ReaderPositionStore(
    private val database: ReaderDatabase,
) {
    private val records = database.records()
    private val events = MutableSharedFlow<String>(extraBufferCapacity = Stable)
    val changes: SharedFlow<String> = events.asSharedFlow()
    private val received = MutableSharedFlow<String>(extraBufferCapacity = Stable)
    val remoteChanges: SharedFlow<String> = received.asSharedFlow()

    suspend fun load(owner: String, bookId: Long): ReaderProgress? = io { position(owner, bookId) }

    suspend fun save(owner: String, value: ReaderProgress, advanceClock: Boolean = false): Boolean = io {
        if (database.transaction {
                val current = position(owner, value.bookId)
                // A stored position that is at least as new wins, so an older or equally timed
                // value is discarded unless advanceClock is set.
                if (current != null && current.updatedAt >= value.updatedAt && !advanceClock) return@transaction false
                // With advanceClock the stored timestamp is moved past the owner's latest known one.
                val clock = if (advanceClock) records.clock(owner) else 0L
                // For example, a value at 100 with an owner clock of 150 is stored at 151, while a
                // value at 200 keeps 200.
                val updated = if (advanceClock) value.copy(updatedAt = maxOf(value.updatedAt, clock + 1)) else value
                records.position(ReaderPositionRecord(owner, updated))
                // Guest positions stay out of the dirty set until claimGuest copies them to
                // another owner.
                if (owner != Guest) records.dirty(ReaderDirtyRecord(owner, updated.bookId, updated.updatedAt))
                trim(owner, updated.bookId)
                true
            }) events.tryEmit(owner)
        true
    }

    suspend fun claimGuest(owner: String) { io {
        if (records.positions(Guest).isEmpty()) return@io
        database.transaction { records.positions(Guest).forEach {
            // The guest copy wins when the owner has no valid position for the book or the guest
            // one is strictly newer. On equal timestamps the owner's position stays.
            val accepted = position(owner, it.value.bookId)?.updatedAt?.let { current -> it.value.updatedAt > current } != false
            if (accepted) { records.position(it.copy(owner = owner)); records.dirty(ReaderDirtyRecord(owner, it.value.bookId, it.value.updatedAt)) }
            records.removePosition(Guest, it.value.bookId)
        } }
        events.tryEmit(owner); received.tryEmit(owner) } }

    // Positions that became invalid are dropped and the dirty set is read again while nothing valid is left.
    suspend fun dirty(owner: String): Map<Long, ReaderProgress> = io {
        var valid: Map<Long, ReaderProgress>
        var stale: List<ReaderPositionRecord>
        do {
            val all = records.dirty(owner)
            stale = all.filterNot { it.value.isValidPosition() }
            valid = all.filter { it.value.isValidPosition() }.associate { it.value.bookId to it.value }
            if (stale.isNotEmpty()) database.transaction { stale.forEach { records.removePosition(owner, it.value.bookId) }; records.trimDirty() } }
        // The loop stops once a valid entry exists or a pass found nothing stale, so an empty
        // result means no dirty entries remained.
        while (valid.isEmpty() && stale.isNotEmpty())
        valid
    }

    /**
     * Remote entries whose key differs from their bookId, or that fail validation, are dropped
     * before latestAutomaticEntries chooses among them.
     */
    suspend fun merge(owner: String, remote: Map<Long, ReaderProgress>) { io { var changed = false; database.transaction { latestAutomaticEntries(remote.filter { it.value.bookId == it.key && it.value.isValidPosition() }, records.positionIds(owner).toSet()) { it.updatedAt }.forEach { (bookId, value) ->
        val local = position(owner, bookId)?.updatedAt; if (local != null && value.updatedAt <= local) return@forEach
        // A remote value only replaces a strictly older local one, for example remote 300 over
        // local 250. clearThrough then runs for that book at 300.
        records.position(ReaderPositionRecord(owner, value)); records.clearThrough(owner, bookId, value.updatedAt); changed = true }
    trim() }
    if (changed) received.tryEmit(owner) } }

    suspend fun acknowledge(owner: String, sent: Map<Long, ReaderProgress>, confirmed: Map<Long, ReaderProgress>) { io { database.transaction { sent.forEach { (bookId, value) ->
        val latest = confirmed[bookId]
        // Confirmation counts when the remote timestamp is newer, or equal with samePlace true.
        // Sent 100 and confirmed 100 at another segment stays dirty, while confirmed 120 clears
        // through 100.
        if (latest?.updatedAt?.let { updated -> updated >= value.updatedAt && (updated > value.updatedAt || latest.samePlace(value)) } == true) records.clearThrough(owner, bookId, value.updatedAt) } } } }
    private fun position(owner: String, id: Long): ReaderProgress? = records.position(owner, id)?.value?.takeIf(ReaderProgress::isValidPosition)
    private fun trim(owner: String? = null, bookId: Long = 0) { records.trim(owner, bookId); records.trimDirty() }
    /**
     * Holding database.lock inside withContext serializes every store operation across threads.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { synchronized(database.lock) { block() } }
    private companion object { const val Guest = "guest"; const val Stable = 8 }
}

/**
 * abs(x) <= Float.MAX_VALUE is false for infinities and NaN, so only finite fractions pass.
 */
internal fun ReaderProgress.isValidPosition() = bookId > 0 && updatedAt > 0 && segmentId.isNotBlank() && segmentId.length <= 1024 &&
    contentVersion.length <= 256 && paragraphFingerprint.length <= 128 && abs(chapterFraction) <= Float.MAX_VALUE && abs(paragraphFraction) <= Float.MAX_VALUE

/**
 * A non-negative characterOffset makes the fractions irrelevant. A negative one also requires both
 * fractions to match.
 */
fun ReaderProgress.samePlace(other: ReaderProgress) =
    bookId == other.bookId && segmentId == other.segmentId && paragraphIndex == other.paragraphIndex && characterOffset == other.characterOffset &&
        paragraphFingerprint == other.paragraphFingerprint && (characterOffset >= 0 || chapterFraction == other.chapterFraction && paragraphFraction == other.paragraphFraction)
