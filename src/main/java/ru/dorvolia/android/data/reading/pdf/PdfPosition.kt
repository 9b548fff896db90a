/*
 * Reading position within a PDF: page, zoom and x/y offset, stamped with the creation time by
 * default.
 */
package ru.dorvolia.android.data.reading.pdf

import kotlin.ranges.coerceAtLeast

data class PdfPosition(
    val page: Int = 0,
    val zoom: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
    val savedAt: Long = System.currentTimeMillis()
) {
    /**
     * savedAt is kept because copy reuses the current value; a page of -3 becomes 0.
     */
    fun normalized() = copy(page = page.coerceAtLeast(0), zoom = zoom.safe(1f, 6f, 1f), x = x.safe(-6f, 6f), y = y.safe(-6f, 6f))
}
