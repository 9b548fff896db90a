/*
 * Converts PDF reading progress to and from the JSON bodies of synced account entries. syncJson
 * writes a record's page, zoom and offsets for upload. pdfRecords picks entries under
 * pdfProgressKey and parses each through pdfRecord, which returns null for any body that fails
 * validation instead of throwing.
 */
package ru.dorvolia.android.data.sync

import org.json.JSONObject
import ru.dorvolia.android.data.library.libraryTimestamp
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.data.reading.pdf.PdfRecord

internal const val pdfProgressKey = "dorvolia_pdf_progress"

/**
 * The stored updatedAt defaults to the position's own save time unless a caller passes another.
 */
internal fun PdfRecord.syncJson(time: Long = position.savedAt): JSONObject =
    JSONObject().put("page", position.page).put("totalPages", totalPages).put("zoom", position.zoom)
        .put("x", position.x).put("y", position.y).put("updatedAt", time)

internal fun pdfRecord(id: String, body: String, owner: String): PdfRecord? {
    return try {
        // The id must parse as a positive long, or null is returned before the body is read.
        val target = id.toLongOrNull()?.takeIf { it > 0L } ?: return null
        val json = JSONObject(body)
        val updatedAt = libraryTimestamp(json.opt("updatedAt"))
        val page = json.optDouble("page", Double.NaN)
        val total = json.optDouble("totalPages", Double.NaN)
        val zoom = json.optDouble("zoom", Double.NaN)
        val x = json.optDouble("x", Double.NaN)
        val y = json.optDouble("y", Double.NaN)
        // Page and total must be whole, finite numbers, and page is zero-based: a total of 10
        // allows pages 0 through 9. Missing fields read as NaN and fail these range checks, and
        // any parse exception also yields null.
        if (body.length > 2048 || updatedAt <= 0L || !page.isFinite() || page % 1.0 != 0.0 ||
            !total.isFinite() || total % 1.0 != 0.0 || total !in 1.0..1_000_000.0 ||
            page !in 0.0..total - 1.0 || zoom !in 1.0..6.0 || x !in -6.0..6.0 || y !in -6.0..6.0
        ) null else PdfRecord(target, PdfPosition(page.toInt(), zoom.toFloat(), x.toFloat(), y.toFloat(),
            updatedAt), PdfOptions(), total.toInt(), owner)
    } catch (_: Exception) { null }
}

/**
 * Entries with other keys are skipped and invalid bodies are dropped, so the result can be shorter
 * than the input.
 */
internal fun List<AccountValue>.pdfRecords(owner: String): List<PdfRecord> =
    filter { it.key == pdfProgressKey }.mapNotNull { pdfRecord(it.id, it.body, owner) }
