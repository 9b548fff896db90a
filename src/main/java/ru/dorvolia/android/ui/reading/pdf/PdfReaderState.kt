/*
 * Immutable snapshot of the PDF reader screen: loading and download progress, a failure, the open
 * document and position, options, and the work and cover used when saving bookmarks.
 */
package ru.dorvolia.android.ui.reading.pdf

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition

data class PdfReaderState(
    val title: String = "PDF",
    val document: PdfDocument? = null,
    val loading: Boolean = true,
    val downloadFraction: Float? = null,
    val failure: ApiResult.Failure? = null,
    val position: PdfPosition = PdfPosition(),
    val options: PdfOptions = PdfOptions(),
    val workId: Long = 0,
    val coverUrl: String? = null,
    val foreignAgentNotice: String? = null,
)
