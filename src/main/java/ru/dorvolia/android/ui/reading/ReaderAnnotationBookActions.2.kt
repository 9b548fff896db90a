package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

/**
 * Binds one book to onActions, giving the card a no-argument handler.
 */
internal class ReaderAnnotationBookActions(
    private val onActions: (ReaderAnnotationBook) -> Unit,
    private val book: ReaderAnnotationBook,
) : () -> Unit { override fun invoke() = onActions(book) }
