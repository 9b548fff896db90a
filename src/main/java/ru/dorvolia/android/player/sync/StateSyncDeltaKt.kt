@file:JvmName("StateSyncDeltaKt")

package ru.dorvolia.android.player.sync

/** Уменьшает delta, пока его тело не уложится в maxBytes; null, если уменьшать уже некуда. */
internal fun prepareSyncDelta(
    initial: StateSyncDelta,
    maxBytes: Int = 1_800_000,
): PreparedSyncDelta? {
    var delta = initial
    while (true) {
        val body = delta.body()
        if (body.toString().toByteArray(Charsets.UTF_8).size <= maxBytes) {
            return PreparedSyncDelta(delta = delta, body = body)
        }
        val smaller = delta.smaller()
        // This is equal only when no part can shrink, meaning each holds at most one entry;
        // returning here ends the loop.
        if (smaller == delta) return null
        delta = smaller
    }
}
