package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.dorvolia.android.data.reading.ReaderAnnotationBook

/**
 * One cell of the saved-books grid. PDF books get neither a cover lookup nor an actions callback.
 */
@Composable
internal fun ReaderAnnotationBookCell(
    book: ReaderAnnotationBook,
    pdf: Boolean,
    resolveCover: @Composable (ReaderAnnotationBook) -> Unit,
    onActions: (ReaderAnnotationBook) -> Unit,
    onOpen: () -> Unit,
) {
    if (!pdf) resolveCover(book)
    val actions: (() -> Unit)? = if (pdf) null else remember(onActions, book) { ReaderAnnotationBookActions(onActions, book) }
    ReaderAnnotationBookCard(book, actions, pdf, onOpen)
}
