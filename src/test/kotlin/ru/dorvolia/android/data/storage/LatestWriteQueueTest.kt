/*
 * Checks LatestWriteQueue with room for three pending keys. Values submitted under one key merge,
 * and a fourth key pushes the oldest pending one out through discarded. A write that throws goes
 * to reportFailure while later writes still run. The first write is held on a gate so the other
 * submits pile up as pending.
 */
package ru.dorvolia.android.data.storage

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class LatestWriteQueueTest {
    @Test
    fun pendingValuesOfOneKeyMergeAndTheOldestKeyIsDroppedOverCapacity() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val gate = CompletableDeferred<Unit>()
        val written = mutableListOf<Pair<String, Int>>()
        val dropped = mutableListOf<Pair<String, Int>>()
        val failures = mutableListOf<Exception>()
        val done = CompletableDeferred<Unit>()
        val queue = LatestWriteQueue<String, Pair<String, Int>>(
            scope,
            capacity = 3,
            merge = { old, new -> new.first to old.second + new.second },
            discarded = { dropped += it },
            reportFailure = { failures += it },
        ) { value ->
            if (value.first == "first") gate.await()
            if (value.first == "bad") error("write failed")
            synchronized(written) { written += value }
            if (value.first == "last") done.complete(Unit)
        }
        queue.submit("first", "first" to 0)
        // The "first" write has been taken off the queue and now waits on the gate, so every later
        // submit stays pending.
        withTimeout(5_000) { while (queue.pendingCount != 0) Thread.sleep(5) }
        queue.submit("a", "a" to 1)
        queue.submit("b", "b" to 1)
        // Merges with the pending "a" to 1 into "a" to 1 + 2 = 3, after which a counts as newer
        // than b.
        queue.submit("a", "a" to 2)
        queue.submit("bad", "bad" to 0)
        // This is a fourth pending key over capacity 3, so the oldest, b, is dropped. Then "bad"
        // throws and only adds to failures, and "last" is still written.
        queue.submit("last", "last" to 0)
        gate.complete(Unit)
        withTimeout(5_000) { done.await() }
        assertEquals(listOf("first" to 0, "a" to 3, "last" to 0), written)
        assertEquals(listOf("b" to 1), dropped)
        assertEquals(1, failures.size)
        scope.cancel()
    }
}
