/*
 * What opening a download group leads to: one ready file, one saved book, or a book choice.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.offline.OfflineEntry

internal sealed interface DownloadOpenTarget {
    data class File(val entry: OfflineEntry) : DownloadOpenTarget
    data class Book(val id: Long) : DownloadOpenTarget
    data object ChooseBook : DownloadOpenTarget
}
