/*
 * Caches one lazily created resource behind a mutex, handing it out while it stays valid and
 * rebuilding it otherwise; invalidate lets a caller drop an instance it found broken.
 */
package ru.dorvolia.android.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaybackConnection<T : Any>(
    private val create: suspend () -> T,
    private val valid: (T) -> Boolean,
    private val release: (T) -> Unit,
    private val retryDelayMs: Long = 500L,
) {
    private val mutex = Mutex()
    private var value: T? = null

    suspend fun get(): T? {
        mutex.withLock {
            // A valid cached value is reused; an invalid one is released before rebuilding.
            value?.takeIf(valid)?.let { return it }
            value?.let(::releaseSafely)
            value = null
            // At most two creation attempts, with retryDelayMs only between them; when both fail
            // or yield invalid values, get returns null.
            repeat(2) { attempt ->
                try {
                    val created = create()
                    if (valid(created)) {
                        value = created
                        return created
                    }
                    releaseSafely(created)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Creation failed; retried once after a delay.
                }
                if (attempt == 0) delay(retryDelayMs)
            }
            return null
        }
    }

    fun invalidate(expected: T) {
        // Identity check, so a stale reference cannot drop a newer instance.
        if (value === expected) {
            value = null
            releaseSafely(expected)
        }
    }

    private fun releaseSafely(created: T) {
        try {
            release(created)
        } catch (_: Exception) {
            // Release failures are ignored.
        }
    }
}
