/*
 * Removes the bookmark on its page; any exception other than cancellation is reported to the user
 * rather than propagated.
 */
package ru.dorvolia.android.ui.reading.pdf

import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.pdf.PdfBookmark

internal suspend fun removeBookmarkSafely(
    app: DorvoliaApplication,
    bookId: Long,
    bookmark: PdfBookmark,
) {
    try {
        app.pdfPositions.removeBookmark(bookId, bookmark.page)
    } catch (error: CancellationException) {
        // Rethrown so cancellation still reaches the caller.
        throw error
    } catch (error: Exception) {
        app.errors.report("Не удалось удалить закладку PDF.")
    }
}
