/*
 * Stages a removal for a download group in removal state: a confirmation message with the group
 * title, the keys of all its entries and the ids of all its books.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState

internal class DownloadRemovalRequest(
    private val removalState: MutableState<DownloadRemoval?>,
    private val filesWorkIdState: MutableState<Long?>,
) : (DownloadGroup) -> Unit {
    override fun invoke(group: DownloadGroup) {
        setRemoval(
            removalState,
            DownloadRemoval(
                "Удалить файлы «${group.item.title}»?",
                group.entries.map { it.key },
                group.books.map { it.bookId },
            ),
        )
        // After the removal is staged, the selected files work id is reset to null.
        setFilesWorkId(filesWorkIdState, null)
    }
}
