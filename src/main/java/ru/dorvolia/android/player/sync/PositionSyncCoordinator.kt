/*
 * Keeps local playback positions, book positions, library state and account values in step with
 * the server for the signed-in owner. Store changes and explicit requests post to a conflated
 * channel, and a per-session loop drains it, waits out any backoff, then runs reconcile. Reconcile
 * pulls and merges a snapshot, pushes the dirty delta, pulls again and acknowledges what the
 * server confirmed. Session identity and token are rechecked after each suspending step, so
 * results for a replaced owner are dropped. Failures raise a capped counter, clear the etag and
 * move the next allowed attempt into the future.
 */
@file:JvmName("PositionSyncCoordinatorKt")

package ru.dorvolia.android.player.sync

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.analytics.AnalyticsArea
import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticOperation
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.library.LibraryStore
import ru.dorvolia.android.data.reading.ReaderStore
import ru.dorvolia.android.data.reading.pdf.PdfPositionStore
import ru.dorvolia.android.data.sync.AccountStateStore
import ru.dorvolia.android.data.sync.AccountValue
import ru.dorvolia.android.data.sync.UserStateSync
import ru.dorvolia.android.data.sync.pdfRecords
import ru.dorvolia.android.data.sync.savedStateChanges
import ru.dorvolia.android.player.PlaybackStore
import ru.dorvolia.android.ui.error.AppErrorBus
import java.util.concurrent.CancellationException

class PositionSyncCoordinator(
    internal val auth: AuthSessionManager,
    internal val store: PlaybackStore,
    internal val errors: AppErrorBus,
    private val reader: ReaderStore,
    internal val library: LibraryStore,
    private val account: AccountStateStore,
    private val pdf: PdfPositionStore,
    internal val saved: UserStateSync,
) {
    private val api = PositionSyncApi()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * CONFLATED holds at most one pending signal, so a burst of changes during a sync yields one
     * follow-up reconcile, not one per change.
     */
    internal val signals = Channel<Unit>(Channel.CONFLATED)
    private val lock = Mutex()
    /**
     * Null makes the next first pull unconditional; cleared on every session change and every
     * failure.
     */
    internal var etag: String? = null
    internal var failureCount = 0
    /**
     * Set by requestSoon to skip the backoff wait once; the loop clears it before reconciling.
     */
    internal var urgent = false
    internal var lastAttempt = 0L

    /**
     * Wakes the loop and bypasses any pending backoff for the next attempt.
     */
    fun requestSoon() { urgent = true; signals.trySend(Unit) }

    init {
        scope.launch {
            merge(account.changes, library.changes, reader.changes, store.changes, savedStateChanges)
                .collect { signals.trySend(Unit) }
        }
        scope.launch {
            // The pair of owner key and generation, or null when signed out; distinctUntilChanged
            // restarts the loop only when that identity changes.
            auth.state
                .map { if (it.authenticated) store.ownerKey(it.ownerId) to it.ownerGeneration else null }
                .distinctUntilChanged()
                .collectLatest { session ->
                    etag = null
                    if (session == null) return@collectLatest
                    val (owner, generation) = session
                    // Initial signal so a fresh session syncs at once instead of waiting for a
                    // change.
                    signals.trySend(Unit)
                    while (true) {
                        signals.receive()
                        // После неудачи lastAttempt указывает на момент следующей разрешённой попытки.
                        val wait = lastAttempt - SystemClock.elapsedRealtime()
                        // Example: a failure at 100000 with failureCount 1 sets lastAttempt to
                        // 110000, so a signal at 104000 sleeps 6000 ms unless urgent.
                        if (!urgent && wait > 0) delay(wait)
                        urgent = false
                        reconcile(owner, generation)
                    }
                }
        }
    }

    internal suspend fun reconcile(target: String, generation: Long): Unit = lock.withLock {
        try {
            if (!isCurrent(target, generation)) return@withLock
            saved.prepare(target)
            if (!isCurrent(target, generation)) return@withLock
            // Without a token the attempt ends with no failure counted.
            val startedToken = auth.tokenForAuthorizedRequest() ?: return@withLock
            // Stamping the start means a successful run leaves lastAttempt in the past, so the
            // next signal is not delayed.
            lastAttempt = SystemClock.elapsedRealtime()
            val pullFirst = api.pull(startedToken, etag)
            when (pullFirst) {
                is PositionSyncApi.Result.Snapshot -> {
                    // Also abort if the token changed during the request, so data fetched under
                    // one credential is not merged after a switch.
                    if (!isCurrent(target, generation) || auth.tokenForAuthorizedRequest() != startedToken) return@withLock
                    applySnapshot(target, pullFirst)
                    etag = pullFirst.etag
                }
                PositionSyncApi.Result.Unchanged -> Unit
                is PositionSyncApi.Result.Failure -> return@withLock failed(pullFirst.status, pullFirst.diagnostic)
                // Uploaded from a pull ends the attempt without counting a failure.
                PositionSyncApi.Result.Uploaded -> return@withLock
            }
            if (!isCurrent(target, generation)) return@withLock
            val dirtyPrimary = store.dirtyPositions(target)
            val dirtyBooks = reader.positions.dirty(target)
            val dirtyLibrary = library.sync.dirty(target)
            val dirtyAccountValues = dirtyAccount(target)
            // Nothing to send, so the sync counts as a success and the failure count resets.
            if (dirtyPrimary.isEmpty() && dirtyBooks.isEmpty() && dirtyLibrary.empty && dirtyAccountValues.isEmpty()) {
                failureCount = 0
                return@withLock
            }
            if (
                !isCurrent(target, generation) || auth.tokenForAuthorizedRequest() != startedToken
            ) return@withLock
            val delta = api.prepare(
                StateSyncDelta(
                    dirtyPrimary,
                    dirtyBooks,
                    dirtyLibrary,
                    dirtyAccountValues,
                ),
            )
            // A null from prepare is reported as status 413 and gets the same backoff as a server
            // failure.
            if (delta == null) return@withLock failed(413, null)
            if (!isCurrent(target, generation) || auth.tokenForAuthorizedRequest() != startedToken) return@withLock
            val pushed = api.push(startedToken, delta)
            if (pushed != PositionSyncApi.Result.Uploaded) {
                if (pushed is PositionSyncApi.Result.Failure) failed(pushed.status, pushed.diagnostic)
                return@withLock
            }
            if (!isCurrent(target, generation) || auth.tokenForAuthorizedRequest() != startedToken) return@withLock
            // No etag here, so the server returns a full snapshot to acknowledge against.
            val pullResult = api.pull(startedToken)
            if (pullResult is PositionSyncApi.Result.Failure) return@withLock failed(pullResult.status, pullResult.diagnostic)
            val snapshot = pullResult as? PositionSyncApi.Result.Snapshot ?: return@withLock
            if (!isCurrent(target, generation) || auth.tokenForAuthorizedRequest() != startedToken) return@withLock
            applySnapshot(target, snapshot)
            // Each store gets both what was sent and what the server now holds, so it can clear
            // only the entries the snapshot confirms.
            store.acknowledge(target, delta.delta.positions, snapshot.positions)
            reader.positions.acknowledge(target, delta.delta.books, snapshot.books)
            library.sync.acknowledge(target, delta.delta.library, snapshot.library)
            account.acknowledge(target, delta.delta.account, snapshot.account)
            etag = snapshot.etag
            // Пока HTTP-запросы шли, пользователь мог изменить тот же ключ.
            // Тогда следующий reconcile отправит его с новым ожидаемым etag.
            val nextPrimary = store.dirtyPositions(target)
            val nextBooks = reader.positions.dirty(target)
            val nextLibrary = library.sync.dirty(target)
            val nextAccount = dirtyAccount(target)
            // Подтверждение ничего не сняло — попытка считается неудачной.
            if (nextPrimary == dirtyPrimary && nextBooks == dirtyBooks && nextLibrary == dirtyLibrary && nextAccount == dirtyAccountValues) {
                return@withLock failed(null, null)
            }
            failureCount = 0
            // Entries still dirty, such as account values beyond the 100 sent, trigger another
            // round at once.
            if (nextPrimary.isNotEmpty() || nextBooks.isNotEmpty() || !nextLibrary.empty || nextAccount.isNotEmpty()) signals.trySend(Unit)
        } catch (e: CancellationException) {
            // Rethrown so collectLatest can cancel the loop on session change instead of that
            // cancellation being counted as a failure.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failure with a captured diagnostic, and the loop keeps
            // running.
            failed(
                null,
                AnalyticsDiagnostic.capture(
                    DiagnosticOperation.SYNC_APPLY,
                    e,
                    AnalyticsProperties(area = AnalyticsArea.USER_STATE),
                ),
            )
        }
    }

    /**
     * Current only while authenticated and both the generation and the derived owner key still
     * match the values reconcile started with.
     */
    private fun isCurrent(target: String, generation: Long): Boolean {
        val session = auth.state.value
        return session.ownerGeneration == generation && store.ownerKey(session.ownerId) == target && session.authenticated
    }

    private suspend fun applySnapshot(target: String, snapshot: PositionSyncApi.Result.Snapshot) {
        store.mergeRemote(target, snapshot.positions)
        reader.positions.merge(target, snapshot.books)
        library.sync.merge(target, snapshot.library)
        account.merge(target, snapshot.account)
        // saved and pdf take their data from the same account values that account merges.
        saved.merge(target, snapshot.account)
        pdf.mergeRemote(target, snapshot.account.pdfRecords(target))
    }

    /**
     * Oldest updatedAt first, capped at 100 per push; the rest stay dirty for later rounds.
     */
    private suspend fun dirtyAccount(target: String): List<AccountValue> =
        (account.dirty(target) + saved.dirty(target))
            .sortedBy { it.updatedAt }
            .take(100)

    private fun failed(status: Int?, diagnostic: AnalyticsDiagnostic? = null) {
        // Capped at 7, which syncFailureDelay treats the same as 6.
        failureCount = (failureCount + 1).coerceAtMost(7)
        etag = null
        // A captured diagnostic goes to telemetry only; otherwise a message is reported with the
        // count and status.
        if (diagnostic != null) AppTelemetry.diagnostic(diagnostic)
        else errors.report(
            "Фоновая синхронизация отложена.",
            operation = DiagnosticOperation.SYNC_PULL,
            properties = AnalyticsProperties(
                area = AnalyticsArea.USER_STATE,
                count = failureCount,
                statusCode = status,
            ),
        )
        lastAttempt = SystemClock.elapsedRealtime() + syncFailureDelay(failureCount)
        // Wakes the loop so it sees the future lastAttempt and sleeps out the delay, instead of
        // idling until the next change.
        signals.trySend(Unit)
    }
}

/**
 * Doubling backoff from 5 s: attempt 0 gives 5000, 3 gives 40000, 6 gives 320000, which is capped
 * to 300000.
 */
fun syncFailureDelay(attempt: Int): Long = ((1L shl attempt.coerceIn(0, 6)) * 5000L)
    .coerceAtMost(300000L)
