/*
 * One owner's saved position, options and page count for one book.
 */
package ru.dorvolia.android.data.reading.pdf

data class PdfRecord(
    val bookId: Long,
    val position: PdfPosition,
    val options: PdfOptions,
    val totalPages: Int = 0,
    val owner: String = "guest",
)
