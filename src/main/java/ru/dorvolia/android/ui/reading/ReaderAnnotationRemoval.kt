package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationKind

/**
 * Only kind is required; book id and title default to null.
 */
internal data class ReaderAnnotationRemoval(
    val kind: ReaderAnnotationKind,
    val bookId: Long? = null,
    val bookTitle: String? = null,
)
