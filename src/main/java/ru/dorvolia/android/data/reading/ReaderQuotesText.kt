/*
 * Writes a book's quotes as UTF-8 text: a header with title, optional author and a heading, then
 * numbered quotes fetched page by page until a page comes back empty.
 */
package ru.dorvolia.android.data.reading

import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.text.Charsets

object ReaderQuotesText {
    @Throws(IOException::class)
    suspend fun write(
        output: OutputStream,
        book: ReaderAnnotationBook,
        page: suspend (ReaderAnnotation?) -> List<ReaderAnnotation>,
    ) {
        // Closing the writer via use also closes the caller's output stream.
        OutputStreamWriter(output, Charsets.UTF_8).use { writer ->
            writer.appendLine(book.title)
            book.author?.takeIf { it.isNotBlank() }?.let { writer.appendLine(it) }
            writer.appendLine()
            writer.appendLine("Цитаты")
            var count = 0
            // The first page is requested with null; each later request passes the previous page's
            // last quote as the cursor.
            var snapshot = page(null)
            while (snapshot.isNotEmpty()) {
                snapshot.forEach { quote ->
                    require(quote.bookId == book.bookId && quote.kind == ReaderAnnotationKind.QUOTE)
                    // Numbering runs across pages, so a second page after two quotes starts at 3.
                    count += 1
                    writer.appendLine()
                        .appendLine("$count. ${quote.chapter.ifBlank { "Сохранённое место" }}")
                        .appendLine(quote.text)
                    if (quote.note.isNotBlank()) {
                        writer.append("Заметка: ").appendLine(quote.note)
                    }
                }
                snapshot = page(snapshot.last())
            }
        }
    }
}
