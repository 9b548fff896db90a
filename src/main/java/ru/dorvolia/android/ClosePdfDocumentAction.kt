/*
 * Closes the wrapped PDF document when invoked, suspending until the document's close call
 * returns.
 */
package ru.dorvolia.android

import kotlinx.coroutines.CoroutineScope

import ru.dorvolia.android.data.reading.pdf.PdfDocument

internal class ClosePdfDocumentAction(
    private val document: PdfDocument,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        document.close()
    }
}
