/*
 * Runs every legacy import step through one mutex-guarded wrapper that opens an attempt in
 * LegacyImportAttemptStore, finishes it on success and calls disable on failure or cancellation.
 * The secondary constructor wires in the real probe, the fingerprint check and a transfer that
 * imports library items, then media. Callers use inspect to get a preview and then apply it. start
 * runs one background automatic import, publishes it through running and isRunning, and records
 * owners that finished while still current.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryStore
import ru.dorvolia.android.showLegacyImportToast
import ru.dorvolia.android.data.offline.OfflineStore
import ru.dorvolia.android.player.PlaybackStore

/** Coordinates importing the legacy library and its media into [LibraryStore]. */
class LegacyImportCoordinator internal constructor(
    private val attempts: LegacyImportAttemptStore,
    private val probe: suspend () -> Result<LegacyLibraryPreview?>,
    private val alreadyImported: suspend (String, String) -> Boolean,
    private val transfer: suspend (String, LegacyLibraryPreview) -> Int,
) {
    /**
     * The transfer returns the sum of both counts, so 3 library items plus 2 media items give
     * Imported(5). The media step runs only when positions, history and downloads are non-empty or
     * a queue exists. The default mediaTransfer builds fresh playback, history and offline stores
     * on each call.
     */
    constructor(
        context: Context,
        library: LibraryStore,
        mediaTransfer: suspend (String, LegacyMediaPreview) -> Int = { owner, preview ->
            LegacyMediaTransfer(context, PlaybackStore(context), HistoryStore(context), OfflineStore(context))
                .apply(owner, preview)
        },
    ) : this(
        attempts = LegacyImportAttemptStore(context),
        probe = LegacyLibraryImport(context)::probeOwnStorage,
        alreadyImported = library::wasImported,
        transfer = { owner, preview ->
            val importedLibraryItems = library.importOnce(owner, preview.fingerprint, preview.items)
            val hasMedia = preview.media.let { media ->
                media.positions.isNotEmpty() || media.queue != null || media.history.isNotEmpty() || media.downloads.isNotEmpty()
            }
            val importedMediaItems = if (hasMedia) mediaTransfer(owner, preview.media) else 0
            importedLibraryItems + importedMediaItems
        },
    )

    /**
     * Serializes all attempts and notice claims, so the attempt store sees one begin and finish
     * pair at a time.
     */
    private val mutex = Mutex()
    /**
     * Volatile, so inProgress can read it without taking startLock.
     */
    @Volatile private var running: Job? = null
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
    private val startLock = Any()
    /**
     * Guarded by startLock. An owner is added only if it is still current when its run ends, so an
     * owner that was switched away can start again.
     */
    private val checkedOwners = mutableSetOf<String>()
    /**
     * A null job counts as not in progress.
     */
    val inProgress: Boolean get() = running?.isCompleted == false

    suspend fun inspect(owner: String): LegacyImportCheck = attempt(
        disabled = LegacyImportCheck.Disabled,
        failed = LegacyImportCheck.Failed,
    ) {
        // getOrThrow turns a failed probe into an exception, which attempt maps to Failed.
        val preview = probe().getOrThrow()
        if (preview == null || alreadyImported(owner, preview.fingerprint)) LegacyImportCheck.NothingToImport
        else LegacyImportCheck.Found(preview)
    }

    suspend fun apply(owner: String, preview: LegacyLibraryPreview): LegacyImportResult = attempt(
        disabled = LegacyImportResult.Disabled,
        failed = LegacyImportResult.Failed,
    ) { LegacyImportResult.Imported(transfer(owner, preview)) }

    suspend fun claimSuccessNotice(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock { attempts.claimSuccessNotice() }
    }

    /** The one-time success toast, shown on the main thread once claimSuccessNotice allowed it. */
    fun showSuccessNotice(application: DorvoliaApplication) = showLegacyImportToast(application)

    /** Schedules at most one automatic import per account; explicit retry remains allowed. */
    fun start(
        scope: CoroutineScope,
        owner: String,
        isCurrentOwner: () -> Boolean,
        onResult: suspend (LegacyImportResult) -> Unit,
    ): Boolean {
        val job: Job
        synchronized(startLock) {
            // Refuses to start while a job is live or once this owner was checked.
            if (inProgress || owner in checkedOwners) return false
            // Started lazily so the completion handler is registered before the body runs.
            job = scope.launch(start = CoroutineStart.LAZY) {
                if (!isCurrentOwner()) return@launch
                val result = importAutomatically(owner, isCurrentOwner)
                if (isCurrentOwner()) synchronized(startLock) { checkedOwners += owner }
                // Disabled results, including ownership lost mid-run, are not reported.
                if (result != LegacyImportResult.Disabled) onResult(result)
            }
            running = job
            _isRunning.value = true
        }
        job.invokeOnCompletion {
            synchronized(startLock) {
                // The identity check keeps an older job's completion from clearing a newer job.
                if (running === job) {
                    running = null
                    _isRunning.value = false
                }
            }
        }
        job.start()
        return true
    }

    internal suspend fun importAutomatically(owner: String, isCurrentOwner: () -> Boolean): LegacyImportResult =
        attempt(
            disabled = LegacyImportResult.Disabled,
            failed = LegacyImportResult.Failed,
            automatic = true,
        ) {
            val preview = probe().getOrThrow()
            // The owner changed after the probe, so the run stops before any transfer and skips
            // completeAutomatic.
            if (!isCurrentOwner()) return@attempt LegacyImportResult.Disabled
            val imported = if (preview == null || alreadyImported(owner, preview.fingerprint)) 0
            else transfer(owner, preview)
            // Runs even when nothing was imported, so the result is Imported(0).
            attempts.completeAutomatic()
            LegacyImportResult.Imported(imported)
        }

    private suspend fun <T> attempt(
        disabled: T,
        failed: T,
        automatic: Boolean = false,
        block: suspend () -> T,
    ): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val attemptOpened = if (automatic) attempts.beginAutomatic() else attempts.begin()
                // When the store refuses to open an attempt, the block never runs.
                if (!attemptOpened) return@withLock disabled
                // finish is called only after the block returns; a thrown exception skips it.
                block().also { attempts.finish() }
            } catch (error: CancellationException) {
                attempts.disable()
                throw error
            } catch (_: Exception) {
                attempts.disable()
                failed
            }
        }
    }
}
