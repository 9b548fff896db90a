/*
 * Opens a personal book by id: it looks the book up in the current state and calls the PDF reader
 * for the pdf format, otherwise the book reader.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.State

internal class PersonalBookReader(
    private val onReadPdf: (Long, Long) -> Unit,
    private val onReadBook: (Long) -> Unit,
    private val state: State<PersonalBooksState>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        val book = state.value.books.firstOrNull { it.bookId == id }
        // An id that is not in the list also goes to onReadBook, and the PDF call always passes
        // 0L.
        if (book?.format == "pdf") onReadPdf(id, 0L) else onReadBook(id)
    }
}
