/*
 * Tracks active offline download batches per work and optional kind, and hands out tickets that go
 * stale after a cancel. A caller begins a batch, checks valid on its ticket while working, and
 * calls end when done. Repeated begins on the same key share one user count. Cancelling one work
 * gives its batches a new epoch, while cancelling everything bumps the global counter and clears
 * all batches.
 */
package ru.dorvolia.android.data.offline

internal class OfflineBatchGuard {
    private var global = 0L
    private var clock = 0L
    private val works = LinkedHashMap<BatchKey, ActiveBatch>()

    val activeCount: Int get() = works.size

    fun begin(workId: Long, kind: String? = null): OfflineBatchTicket {
        val key = BatchKey(workId, kind)
        // Joining a batch reuses its current epoch, while a new batch takes the next clock value,
        // so epochs never repeat within this guard.
        val active = works.getOrPut(key) { ActiveBatch(++clock) }
        active.users += 1
        return OfflineBatchTicket(workId, global, active.epoch, kind)
    }

    fun valid(ticket: OfflineBatchTicket): Boolean =
        ticket.global == global &&
            works[BatchKey(ticket.workId, ticket.kind)]?.epoch == ticket.work

    fun end(ticket: OfflineBatchTicket) {
        // Tickets issued before a global cancel are ignored, because their batches were already
        // cleared.
        if (ticket.global != global) return
        val key = BatchKey(ticket.workId, ticket.kind)
        val active = works[key] ?: return
        active.users -= 1
        // A batch stays registered until its last user ends; a cancelled batch
        // keeps its advanced epoch meanwhile, so older tickets remain invalid.
        if (active.users == 0) works.remove(key)
    }

    /**
     * Matches a batch of any kind registered for the work.
     */
    fun active(workId: Long): Boolean = works.keys.any { it.workId == workId }

    fun cancel(workId: Long?, kind: String? = null) {
        if (workId == null) {
            global += 1
            works.clear()
            return
        }
        // A null kind cancels every kind of the work; the batches stay registered with a fresh
        // epoch, so older tickets fail valid while later begins share the new epoch.
        works
            .filter { (key, _) ->
                key.workId == workId && (kind == null || key.kind == kind)
            }
            .forEach { (_, active) -> active.epoch = ++clock }
    }

    private data class BatchKey(val workId: Long, val kind: String?)

    private data class ActiveBatch(var epoch: Long, var users: Int = 0)
}
