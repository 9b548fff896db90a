/*
 * Opens a book by passing its bookId to onPdfBook when the pdf flag is set, and otherwise to
 * onBook.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

internal class ReaderAnnotationBookOpen(
    private val pdf: Boolean,
    private val onPdfBook: (Long) -> Unit,
    private val book: ReaderAnnotationBook,
    private val onBook: (Long) -> Unit,
) : () -> Unit { override fun invoke() = if (pdf) onPdfBook(book.bookId) else onBook(book.bookId) }
