/*
 * Exposes SystemClock.elapsedRealtime() as a plain function that returns milliseconds since boot.
 */
package ru.dorvolia.android

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
