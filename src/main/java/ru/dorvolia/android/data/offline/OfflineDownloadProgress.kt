/*
 * Snapshot of offline download counters, with a percentage derived from bytes against total.
 */
package ru.dorvolia.android.data.offline

data class OfflineDownloadProgress(
    val files: Int = 0,
    val bytes: Long = 0,
    val total: Long = 0,
    val unknownSize: Boolean = false,
    val active: Int = 0,
    val waiting: Int = 0
) {
    /**
     * Null for an unknown or nonpositive total; 50 of 200 bytes gives 25, clamped to 0..100.
     */
    val percent: Int?
        get() = if (unknownSize || total <= 0) null else ((bytes.toDouble() * 100.0 / total.toDouble()).toInt()).coerceIn(0, 100)
}
