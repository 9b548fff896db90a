/*
 * Progress of one book download: fraction is bytes divided by total, clamped to 0..1, and null
 * whenever total is not positive.
 */
package ru.dorvolia.android.data.reading

import kotlin.ranges.coerceIn

data class ReaderDownloadState(
    val bytes: Long = 0,
    val total: Long = -1,
    val active: Boolean = true,
    val complete: Boolean = false,
    val error: String? = null,
) {
    val fraction: Float? get() = total.takeIf { it > 0 }?.let { bytes.toFloat() / it }?.coerceIn(0f, 1f)
}
