/*
 * Helpers for tests whose suspend code depends on work the app posts to Robolectric's main looper.
 * io runs the block on another dispatcher and keeps idling the main looper until it completes.
 * waitFor polls a condition through io.
 */
package ru.dorvolia.android.testing

import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
fun <T> io(dispatcher: CoroutineDispatcher = Dispatchers.IO, timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val job = CoroutineScope(dispatcher).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs whatever is queued on the main looper; without it, a block waiting on main-thread
        // work would never finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // The job has completed by now, so await returns its value at once or rethrows its exception.
    return runBlocking { job.await() }
}

fun waitFor(timeoutMs: Long = 20_000, condition: suspend () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Each check runs through io with its own 20 s limit, apart from this loop's deadline.
    while (!io(block = condition)) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
