/*
 * submit merges a value into pending under lock, drops the oldest key past capacity, then signals
 * every worker. Re-submitting a key moves it to the end, so workers take keys in order of their
 * latest submit. Each worker drains pending until it is empty on every signal. When any worker's
 * coroutine ends, the queue closes and later submits are ignored.
 */
package ru.dorvolia.android.data.storage

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Keeps one merged pending value per key, stays bounded by [capacity], and writes them on [workers] coroutines.
 */
internal class LatestWriteQueue<K : Any, V : Any>(
    scope: CoroutineScope,
    private val capacity: Int = 400,
    private val workers: Int = 1,
    private val merge: (V, V) -> V = { _, new -> new },
    private val discarded: (V) -> Unit = {},
    private val reportFailure: (Exception) -> Unit = {},
    private val work: suspend (V) -> Unit,
) {

    // A buffer of workers with DROP_OLDEST means trySend never suspends, and surplus signals are
    // lost harmlessly because one wake-up drains everything.
    private val signals = Channel<Unit>(
        capacity = workers,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val lock = Any()
    private val pending = LinkedHashMap<K, V>()
    private var closed = false

    init {
        require(capacity > 0 && workers > 0)
        repeat(workers) {
            scope.launch {
                try {
                    for (ignored in signals) {
                        // Signals coalesce while a write runs, so one wake-up drains every pending entry.
                        while (true) {
                        val value = synchronized(lock) {
                            pending.entries.firstOrNull()?.let {
                                pending.remove(it.key)
                                it.value
                            }
                        } ?: break
                        try {
                            work(value)
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            reportFailure(failure)
                        }
                        // Let other coroutines run between writes.
                        yield()
                        }
                    }
                } finally {
                    // Ending any worker, even by cancellation, closes the queue and clears pending
                    // without calling discarded.
                    synchronized(lock) {
                        closed = true
                        pending.clear()
                    }
                    signals.close()
                }
            }
        }
    }

    internal val pendingCount: Int
        get() = synchronized(lock) { pending.size }

    fun submit(key: K, value: V) {
        var dropped: V? = null
        synchronized(lock) {
            if (closed) return
            // For example, pending a=1,b=2 followed by submit(a,3) leaves b=2,a=merge(1,3).
            pending.remove(key)?.let { previous -> pending[key] = merge(previous, value) }
                ?: run { pending[key] = value }
            // Size grows by at most one per submit, so a single removal restores the bound.
            if (pending.size > capacity) {
                val oldest = pending.entries.first()
                dropped = oldest.value
                pending.remove(oldest.key)
            }
        }
        dropped?.let(discarded)
        repeat(workers) { signals.trySend(Unit) }
    }
}
