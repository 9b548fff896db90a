/*
 * Turns reading-offset updates stamped in milliseconds into pace samples. Each move is measured
 * from the last start point, and implausible moves restart measuring there. A sample needs at
 * least 40 characters over 5 seconds, after which measuring restarts.
 */
package ru.dorvolia.android.data.reading

class ReaderPaceSampler {
    private var offset: Int? = null
    private var time = 0L

    fun reset() {
        offset = null
    }

    fun moved(
        next: Int,
        now: Long,
    ): ReaderPaceSample? {
        val last = offset
        val spent = now - time
        if (last == null) {
            start(next, now)
            return null
        }
        val characters = next - last
        // Backward moves, jumps faster than 100 characters per second and long pauses start a new sample.
        if (characters !in 0..12_000 || spent !in 0..600_000 || characters * 1_000L > spent * 100) {
            start(next, now)
            return null
        }
        // Smaller moves keep the old start, so they accumulate.
        if (characters < 40 || spent < 5_000) return null
        start(next, now)
        return ReaderPaceSample(characters, spent / 1_000)
    }

    private fun start(
        next: Int,
        now: Long,
    ) {
        offset = next
        time = now
    }
}
