/*
 * Tracks foreground time and a single launch for the current owner key, writing both through
 * injected suspend callbacks on the given scope. Callers set the owner and report resume and
 * pause. Each transition, and a 30-second timer while resumed, flushes the time elapsed since the
 * last checkpoint. State is plain fields with no locking.
 */
package ru.dorvolia.android.data.usage

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ForegroundStatistics(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val addTime: suspend (key: String, millis: Long) -> Unit,
    private val addLaunch: suspend (key: String) -> Unit,
) {
    private var owner: String? = null
    private var active = false
    private var launched = false
    private var started = 0L
    private var timer: Job? = null

    fun owner(value: String?) {
        if (owner == value) return
        // Flush time to the previous owner first, so no earlier interval is credited to the new
        // one.
        checkpoint()
        owner = value
        started = now()
        launchIfReady()
    }

    fun resumed() {
        if (active) return
        active = true
        started = now()
        launchIfReady()
        timer = scope.launch {
            while (isActive) {
                delay(30_000)
                checkpoint()
            }
        }
    }

    fun paused() {
        checkpoint()
        active = false
        timer?.cancel()
        timer = null
    }

    private fun launchIfReady() {
        val current = owner ?: return
        // launched is never reset, so one launch is recorded per instance, for the first owner
        // present while resumed.
        if (!active || launched) return
        launched = true
        write { addLaunch(current) }
    }

    private fun checkpoint() {
        val at = now()
        val current = owner
        if (active && current != null) {
            // Clamped so a clock moving backwards adds nothing, and zero-length intervals skip the
            // write.
            val elapsed = (at - started).coerceAtLeast(0L)
            if (elapsed > 0L) write { addTime(current, elapsed) }
        }
        started = at
    }

    private fun write(block: suspend () -> Unit) {
        // Each write runs in its own coroutine. Cancellation is rethrown, and other failures are
        // dropped.
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Ошибки записи статистики игнорируются
            }
        }
    }
}
