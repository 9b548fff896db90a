/*
 * Records a page view with zoom, x/y offsets, note, timestamps and owner, defaulting modifiedAt to
 * createdAt.
 */
package ru.dorvolia.android.data.reading.pdf

data class PdfBookmark(
    val bookId: Long,
    val page: Int,
    val zoom: Float,
    val x: Float,
    val y: Float,
    val createdAt: Long,
    val note: String = "",
    val bookTitle: String = "",
    val workId: Long = 0,
    val coverUrl: String? = null,
    val modifiedAt: Long = createdAt,
    val owner: String = "guest",
) {
    /**
     * Keeps only page, zoom, x and y, passed in that order.
     */
    fun position(): PdfPosition = PdfPosition(page, zoom, x, y)
}
