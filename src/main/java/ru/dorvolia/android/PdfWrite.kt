/*
 * Saves a PDF record locally, then records it in account state.
 */
package ru.dorvolia.android

import ru.dorvolia.android.data.reading.pdf.PdfRecord

internal suspend fun DorvoliaApplication.writePdfRecord(record: PdfRecord) {
    pdfPositions.save(record)
    accountState.recordPdf(record)
}
