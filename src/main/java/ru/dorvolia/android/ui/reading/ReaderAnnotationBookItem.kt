/*
 * Draws one grid cell from the book and PDF flag at the index. It hands the card open and actions
 * callbacks that are remembered, so they are rebuilt only when their inputs change.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

class ReaderAnnotationBookItem(
    private val items: List<Pair<ReaderAnnotationBook, Boolean>>,
    private val resolveCover: @Composable (ReaderAnnotationBook) -> String?,
    private val onActions: (ReaderAnnotationBook) -> Unit,
    private val onPdfBook: (Long) -> Unit,
    private val onBook: (Long) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val (book, pdf) = items[index]
        // PDF books get neither a cover lookup nor an actions callback.
        if (!pdf) resolveCover(book)
        val actions: (() -> Unit)? = if (pdf) null else remember(onActions, book) {
            ReaderAnnotationBookActions(onActions, book)
        }
        // pdf is a remember key because it decides whether the book id goes to onPdfBook or
        // onBook.
        val open = remember(pdf, onPdfBook, book, onBook) {
            ReaderAnnotationBookOpen(pdf, onPdfBook, book, onBook)
        }
        ReaderAnnotationBookCard(book, actions, pdf, open)
    }
}
