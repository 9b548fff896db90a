/*
 * Singleton function that returns the book id key of a reader download map entry, typed as Any.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.reading.ReaderDownloadState

internal object EntryKeySelector : (Map.Entry<Long, ReaderDownloadState>) -> Any {
    override fun invoke(it: Map.Entry<Long, ReaderDownloadState>): Any = it.key
}
