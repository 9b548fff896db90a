/*
 * Returns the content type that the supplied function gives for the pair at a grid index.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

class ReaderAnnotationBookContentTypeAt(
    private val contentType: (Pair<ReaderAnnotationBook, Boolean>) -> Any?,
    private val items: List<Pair<ReaderAnnotationBook, Boolean>>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
