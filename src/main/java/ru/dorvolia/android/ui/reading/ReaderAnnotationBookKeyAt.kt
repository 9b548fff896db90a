/*
 * Returns the lazy grid key for an index by applying the key function to that pair.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationBook

class ReaderAnnotationBookKeyAt(
    private val key: (Pair<ReaderAnnotationBook, Boolean>) -> Any,
    private val items: List<Pair<ReaderAnnotationBook, Boolean>>,
) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
