package ru.dorvolia.android.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.storage.AtomicJsonFiles
import ru.dorvolia.android.data.storage.BoundedCache
import ru.dorvolia.android.data.storage.latestAutomaticEntries

/**
 * Needs a positive updatedAt, non-negative time and duration, and kind empty, "audio" or "video".
 */
internal fun FilePosition.validPosition(): Boolean =
    updatedAt > 0L && time >= 0L && duration >= 0L && kind in setOf("", "audio", "video")

/**
 * Holds queue records, tracks documents and per-file positions for each owner. All mutable state
 * is guarded by lock, and io runs every block on the IO dispatcher while holding it.
 */
class PlaybackStore(context: Context) {
    private val db = PlaybackDatabase.open(context)
    private val dao = db.records()
    private val documents = AtomicJsonFiles(context.applicationContext, "playback-queue-documents")
    private val savedTracks = BoundedCache<String, SavedTracks>(2)
    private val queueFiles = BoundedCache<String, QueueFile>(4)
    private val lock = Any()
    /**
     * If an owner's epoch is evicted, the next queueEpoch call hands out a fresh value from
     * epochClock, so saves still carrying the old epoch are dropped.
     */
    private val queueEpochs = BoundedCache<String, Long>(16)
    private val queueRevisions = BoundedCache<String, Long>(16)
    // Evicted revisions raise the floor below which captures without a known revision are ignored.
    private val positionRevisions = BoundedCache<String, Long>(400) { _, value ->
        retiredCaptureClock = maxOf(retiredCaptureClock, value)
    }
    private var captureClock = 0L
    private var epochClock = 0L
    private var retiredCaptureClock = Long.MIN_VALUE
    private var documentsCleaned = false
    /**
     * tryEmit never suspends, so with one extra buffer slot a change can be dropped while a
     * subscriber lags.
     */
    private val positionChanges = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val changes: SharedFlow<String> = positionChanges.asSharedFlow()
    private val remotePositionChanges = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val remoteChanges: SharedFlow<String> = remotePositionChanges.asSharedFlow()
    /**
     * replay = 1 lets a subscriber that arrives late still receive the last owner whose legacy
     * queue was loaded.
     */
    private val legacyQueueChanges = MutableSharedFlow<String>(replay = 1)
    internal val legacyQueues: SharedFlow<String> = legacyQueueChanges.asSharedFlow()

    fun ownerKey(id: String?): String = id?.let { "user:$it" } ?: "guest"
    /**
     * The result never goes backwards and is never below the wall clock. With captureClock 1000
     * and now 900, it returns 1001.
     */
    internal fun nextCaptureClock(now: Long = System.currentTimeMillis()): Long = synchronized(lock) {
        captureClock = maxOf(now, captureClock + 1)
        captureClock
    }
    fun queueEpoch(owner: String): Long = synchronized(lock) {
        queueEpochs.get(owner) ?: (++epochClock).also { queueEpochs.put(owner, it) }
    }

    @Suppress("InjectDispatcher")
    suspend fun replaceQueue(owner: String, queue: PlaybackQueue) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A new epoch makes pending saveQueue calls from the previous queue fail their epoch
            // check. Revisions restart for the new queue.
            queueEpochs.put(owner, ++epochClock)
            queueRevisions.remove(owner)
            writeQueue(owner, queue)
        }
    }

    @Suppress("InjectDispatcher")
    suspend fun saveQueue(owner: String, queue: PlaybackQueue, epoch: Long, revision: Long): Unit =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // A save is skipped if its epoch is stale or its revision is below the last one
                // written. An equal revision is written again.
                if (queueEpochs.get(owner) != epoch || revision < (queueRevisions.get(owner) ?: Long.MIN_VALUE)) return@synchronized
                writeQueue(owner, queue)
                queueRevisions.put(owner, revision)
            }
        }

    private fun writeQueue(owner: String, queue: PlaybackQueue) {
        val cached = savedTracks.get(owner)
        // Identity rather than equality: the same list instance means the stored document still
        // matches, so nothing is rewritten.
        val reference = if (cached?.tracks === queue.tracks) {
            cached.reference
        } else {
            val tracks = JSONArray()
            queue.tracks.forEach { item -> tracks.put(item.toJson()) }
            documents.write(owner, JSONObject().put("tracks", tracks).toString())
        }
        db.transaction {
            dao.queue(
                PlaybackQueueRecord(
                    owner = owner, id = queue.id, title = queue.title, trackIndex = queue.index,
                    speed = queue.speed, repeatMode = queue.repeatMode, shuffle = queue.shuffle,
                    tracksFile = reference, updatedAt = System.currentTimeMillis()
                )
            )
            dao.trimQueues()
        }
        savedTracks.put(owner, SavedTracks(queue.tracks, reference))
        // The previous document is deleted only after the record points at the new reference, so a
        // failed transaction never leaves the record pointing at a deleted file.
        if (cached?.reference != reference) documents.delete(cached?.reference)
        if (cached?.reference != reference) {
            documents.prune(owner, reference)
            cleanQueueDocuments()
        }
    }

    @Suppress("InjectDispatcher")
    suspend fun loadQueue(owner: String): PlaybackQueue? = io {
        // Orphaned documents are swept once, on the first load, if no write has already done it.
        if (!documentsCleaned) cleanQueueDocuments()
        val record = dao.queue(owner) ?: return@io null
        // A missing or malformed document makes the whole queue load as null.
        val tracks = documents.read(record.tracksFile)?.let { runCatching { JSONObject(it).getJSONArray("tracks") }.getOrNull() }
            ?: return@io null
        PlaybackQueue.fromJson(
            JSONObject()
                .put("id", record.id)
                .put("title", record.title)
                .put("index", record.trackIndex)
                .put("speed", record.speed)
                .put("repeatMode", record.repeatMode)
                .put("shuffle", record.shuffle)
                .put("tracks", tracks)
        )?.also { queue -> savedTracks.put(owner, SavedTracks(queue.tracks, record.tracksFile)) }
    }

    @Suppress("InjectDispatcher")
    suspend fun clearQueue(owner: String) = io {
        // The reference is read before the record is cleared so its document can still be deleted
        // afterwards.
        val finalFile = dao.queue(owner)?.tracksFile
        queueEpochs.put(owner, ++epochClock)
        queueRevisions.remove(owner)
        savedTracks.remove(owner)
        dao.clearQueue(owner)
        documents.delete(finalFile)
    }

    @Suppress("InjectDispatcher")
    suspend fun savePosition(owner: String, track: PlaybackTrack, position: FilePosition): Unit = io {
        val old = dao.position(owner, track.fileId)?.value
        val key = "$owner:${track.fileId}"
        // If the key's revision has been evicted, it may have been newer. Captures at or below the
        // retired floor are therefore ignored.
        if (!positionRevisions.containsKey(key) && position.updatedAt <= retiredCaptureClock) return@io
        if ((positionRevisions.get(key) ?: Long.MIN_VALUE) > position.updatedAt) return@io
        captureClock = maxOf(captureClock, position.updatedAt)
        db.transaction {
            // The stored time is strictly after both the old position and the owner's clock. With
            // capture 500, old 700 and clock 800, it stores 801.
            val stored = position.copy(
                updatedAt = maxOf(
                    position.updatedAt,
                    maxOf((old?.updatedAt ?: 0) + 1, dao.clock(owner) + 1)
                )
            )
            dao.position(PlaybackPositionRecord(owner, track.fileId, stored))
            // Guest positions are never marked dirty, so they are never sent for sync.
            if (owner != "guest") dao.dirty(PlaybackDirtyRecord(owner, track.fileId, stored.updatedAt))
            trimFilePositions(owner, track.fileId)
        }
        // The capture time is recorded only after the transaction succeeds, not the adjusted
        // stored time.
        positionRevisions.put(key, position.updatedAt)
        positionChanges.tryEmit(owner)
    }

    @Suppress("InjectDispatcher")
    suspend fun loadPosition(owner: String, track: PlaybackTrack): FilePosition? = io {
        dao.position(owner, track.fileId)?.value?.forTrack(track)
    }

    @Suppress("InjectDispatcher")
    suspend fun loadQueuePositions(owner: String, tracks: List<PlaybackTrack>): Map<Long, FilePosition> = io {
        val byId = tracks.associateBy { track -> track.fileId }
        dao.positions(owner).mapNotNull { record ->
            byId[record.fileId]?.let { track -> record.value.forTrack(track)?.let { record.fileId to it } }
        }.toMap()
    }

    @Suppress("InjectDispatcher")
    suspend fun exportPositions(owner: String): JSONObject = io {
        JSONObject().also { root -> dao.positions(owner).forEach { root.put(it.fileId.toString(), it.value.toJson()) } }
    }

    @Suppress("InjectDispatcher")
    internal suspend fun claimGuest(owner: String): Unit = io {
        if (dao.positions("guest").isEmpty() && dao.queue("guest") == null) return@io
        val guestQueue = dao.queue("guest")
        val ownerQueue = dao.queue(owner)
        val replacement = guestQueue?.takeIf { ownerQueue == null || it.updatedAt > ownerQueue.updatedAt }
            ?.let { record -> documents.read(record.tracksFile)?.let { documents.write(owner, it) } }
        db.transaction {
            dao.positions("guest").forEach { record ->
                val old = dao.position(owner, record.fileId)
                // A guest position wins only if it is strictly newer. Either way the guest row is
                // removed.
                if (old == null || record.value.updatedAt > old.value.updatedAt) {
                    dao.position(record.copy(owner = owner))
                    dao.dirty(PlaybackDirtyRecord(owner, record.fileId, record.value.updatedAt))
                }
                dao.removePosition("guest", record.fileId)
            }
            guestQueue?.let { record ->
                if (replacement != null) {
                    dao.queue(record.copy(owner = owner, tracksFile = replacement))
                    queueEpochs.put(owner, ++epochClock)
                    queueRevisions.remove(owner)
                    savedTracks.remove(owner)
                }
            }
            // Bumping the guest epoch drops any guest saves still in flight.
            queueEpochs.put("guest", ++epochClock)
            queueRevisions.remove("guest")
            savedTracks.remove("guest")
            queueFiles.remove("guest")
            dao.clearQueue("guest")
        }
        replacement?.let { legacyQueueChanges.tryEmit(owner) }
        positionChanges.tryEmit(owner)
        remotePositionChanges.tryEmit(owner)
    }

    @Suppress("InjectDispatcher")
    suspend fun prepareSync(owner: String): Unit = io {
        // This runs once per owner. An owner with no positions is not marked prepared, so
        // preparation is retried later.
        if (owner == "guest" || dao.prepared(owner)) return@io
        db.transaction {
            val server = dao.positions(owner)
            if (server.isEmpty()) return@transaction
            server.filter { validPosition(it.value) }.forEach {
                dao.dirtyIfAbsent(PlaybackDirtyRecord(owner, it.fileId, it.value.updatedAt))
            }
            dao.prepared(PlaybackSyncRecord(owner))
        }
    }

    @Suppress("InjectDispatcher")
    suspend fun dirtyPositions(owner: String): Map<Long, FilePosition> = io {
        var valid: Map<Long, FilePosition>
        // Invalid dirty rows are deleted and the list is read again. This repeats while a pass
        // finds only invalid rows, and it returns empty once no rows remain.
        do {
            val records = dao.dirty(owner)
            val invalid = records.filterNot { validPosition(it.value) }
            valid = records.filter { validPosition(it.value) }.associate { it.fileId to it.value }
            if (invalid.isNotEmpty()) db.transaction {
                invalid.forEach { dao.removePosition(owner, it.fileId) }
                dao.trimDirty()
            }
        } while (valid.isEmpty() && invalid.isNotEmpty())
        valid
    }

    @Suppress("InjectDispatcher")
    suspend fun mergeRemote(owner: String, remote: Map<Long, FilePosition>): Unit = io {
        db.transaction {
            val local = dao.positions(owner).map { it.fileId }.toSet()
            latestAutomaticEntries(remote.filter { (id, value) -> id > 0 && validPosition(value) }, local) { it.updatedAt }.forEach { (id, value) ->
                val old = dao.position(owner, id)?.value
                // A newer remote value replaces the local one and clears dirty state through its
                // time. A newer local value is marked dirty again so it gets resent. Equal times
                // change nothing.
                if (old == null || value.updatedAt > old.updatedAt) {
                    dao.position(PlaybackPositionRecord(owner, id, value))
                    dao.clearThrough(owner, id, value.updatedAt)
                } else if (owner != "guest" && old.updatedAt > value.updatedAt) dao.dirtyIfAbsent(PlaybackDirtyRecord(owner, id, old.updatedAt))
            }
            trimFilePositions(owner, currentQueueFileId(owner) ?: 0)
        }
        // This emits whenever the remote map is non-empty, even if no row changed.
        if (remote.isNotEmpty()) remotePositionChanges.tryEmit(owner)
    }

    @Suppress("InjectDispatcher")
    suspend fun mergeImported(owner: String, imported: Map<Long, FilePosition>): Int = io {
        db.transaction {
            imported.count {
                // Only positive ids with valid audio or video positions are counted. On equal
                // times the existing value is kept.
                val candidate = it.key > 0 && validPosition(it.value) && it.value.kind in setOf("audio", "video")
                if (!candidate) return@count false
                val old = dao.position(owner, it.key)?.value
                if (old != null && old.updatedAt >= it.value.updatedAt) false
                else {
                    dao.position(PlaybackPositionRecord(owner, it.key, it.value))
                    if (owner != "guest") dao.dirty(PlaybackDirtyRecord(owner, it.key, it.value.updatedAt))
                    true
                }
            }.also { trimFilePositions() }
        }.also { count ->
            if (count > 0) positionChanges.tryEmit(owner)
        }
    }

    @Suppress("InjectDispatcher")
    internal suspend fun importLegacyAudio(
        owner: String,
        positions: Map<Long, FilePosition>,
        queue: PlaybackQueue?,
        priorityFileId: Long? = queue?.let { current -> current.tracks.getOrNull(current.index)?.fileId }
    ): Int = io {
        val current = dao.queue(owner)
        val valid = queue?.takeIf {
            // A legacy queue is accepted only if the owner has no queue, the tracks are non-empty,
            // the index is in range and every track is playable audio.
            current == null && it.tracks.isNotEmpty() && it.index in it.tracks.indices && it.tracks.all { track -> track.kind == "audio" && track.isPlayable() }
        }
        val reference = valid?.let {
            val tracks = JSONArray()
            it.tracks.forEach { track -> tracks.put(track.toJson()) }
            documents.write(owner, JSONObject().put("tracks", tracks).toString())
        }
        db.transaction {
            // Only free position slots are filled; the current track may still take one slot when none are free.
            var room = (400 - dao.positionCount()).coerceAtLeast(0)
            val currentId = priorityFileId?.takeIf { current == null }
            val candidates = positions.entries.filter { (fileId, position) ->
                fileId > 0 && position.kind == "audio" && validPosition(position) &&
                    position.workId.toLongOrNull()?.let { it > 0 } == true && dao.position(owner, fileId) == null
            }
            // When the cap leaves no room, the current track alone may still take one slot. With
            // 398 stored positions there are 2 slots.
            if (room <= 0) room = if (currentId != null && candidates.any { it.key == currentId }) 1 else 0
            var imported = 0
            candidates
                .sortedWith(
                    compareByDescending<Map.Entry<Long, FilePosition>> { it.key == currentId }
                        .thenByDescending { it.value.updatedAt }
                )
                .take(room)
                .forEach { (fileId, position) ->
                    dao.position(PlaybackPositionRecord(owner, fileId, position))
                    if (owner != "guest") dao.dirtyIfAbsent(PlaybackDirtyRecord(owner, fileId, position.updatedAt))
                    imported++
                }
            if (valid != null && reference != null) {
                dao.queue(PlaybackQueueRecord(owner, valid.id, valid.title, valid.index, valid.speed, valid.repeatMode, valid.shuffle, reference, System.currentTimeMillis()))
                dao.trimQueues()
                // An imported queue counts as one item in the returned total.
                imported++
            }
            if (imported > 0) trimFilePositions(owner, currentId ?: 0)
            imported
        }.also { count ->
            if (valid != null && reference != null) {
                // The epoch is bumped only after the commit, so saves made against the earlier
                // epoch are dropped.
                queueEpochs.put(owner, ++epochClock)
                savedTracks.put(owner, SavedTracks(valid.tracks, reference))
                legacyQueueChanges.tryEmit(owner)
            }
            if (count > 0) positionChanges.tryEmit(owner)
        }
    }

    @Suppress("InjectDispatcher")
    suspend fun acknowledge(owner: String, sent: Map<Long, FilePosition>, confirmed: Map<Long, FilePosition> = emptyMap()) =
        io {
            db.transaction {
                sent.forEach { (id, value) ->
                    val result = confirmed[id]
                    // A sent value is accepted if the server holds a newer value, or the same
                    // value at the same time. Only then is dirty state cleared through the sent
                    // time.
                    val accepted = result != null && (result.updatedAt > value.updatedAt || result.updatedAt == value.updatedAt && result == value)
                    if (accepted) dao.clearThrough(owner, id, value.updatedAt)
                }
            }
        }

    private fun cleanQueueDocuments() {
        val records = dao.queues()
        // Only documents referenced by some queue record are kept.
        documents.retain(records.mapTo(mutableSetOf()) { it.tracksFile })
        val owners = records.mapTo(mutableSetOf()) { it.owner }
        savedTracks.entries.removeAll { it.key !in owners }
        documentsCleaned = true
    }
    private fun trimFilePositions(owner: String? = null, fileId: Long = 0) {
        dao.trimPositions(owner, fileId)
        dao.trimDirty()
        dao.trimMeta()
    }
    private fun currentQueueFileId(owner: String): Long? {
        val queue = dao.queue(owner) ?: return null
        // A cached file id is reused only while both the document reference and the track index
        // still match.
        val cached = queueFiles.get(owner)?.takeIf {
            it.reference == queue.tracksFile && it.index == queue.trackIndex
        }
        if (cached != null) return cached.fileId
        val memory = savedTracks.get(owner)?.takeIf { it.reference == queue.tracksFile }
            ?.tracks?.getOrNull(queue.trackIndex)?.fileId
        // Otherwise the document is read. A parse failure or a non-positive id yields null.
        val fileId = memory ?: runCatching {
            val root = documents.read(queue.tracksFile)?.let(::JSONObject) ?: return@runCatching null
            root.optJSONArray("tracks")?.optJSONObject(queue.trackIndex)
                ?.optLong("fileId")?.takeIf { it > 0 }
        }.getOrNull() ?: return null
        queueFiles.put(owner, QueueFile(queue.tracksFile, queue.trackIndex, fileId))
        return fileId
    }

    /**
     * The block cannot suspend, so the lock is held for the whole of each operation.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { synchronized(lock, block) }
    private data class SavedTracks(val tracks: List<PlaybackTrack>, val reference: String)
    private data class QueueFile(val reference: String, val index: Int, val fileId: Long)
}
