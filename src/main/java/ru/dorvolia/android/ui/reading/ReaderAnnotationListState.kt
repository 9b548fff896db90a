package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotation

/**
 * more tells whether loadMore can fetch further entries. error is null when loading succeeded.
 */
data class ReaderAnnotationListState(
    val entries: List<ReaderAnnotation>,
    val loading: Boolean,
    val more: Boolean,
    val error: String?,
    val loadMore: () -> Unit,
)
