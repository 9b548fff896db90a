/*
 * Routes a content action on a download group. READ is handled directly by writing the
 * book-chooser states. Other actions are resolved through actionTarget into one of three outcomes:
 * play a downloaded file, read a book by id, or switch to the books category for the work. The
 * outcome is written into shared MutableState values or passed to callbacks.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState

import ru.dorvolia.android.ui.home.HomeContentAction

internal class DownloadGroupActionHandler(
    private val onReadBook: (Long) -> Unit,
    private val bookChoicesWorkIdState: MutableState<Long?>,
    private val bookChoicesFileIdState: MutableState<Long?>,
    private val onPlayFile: (Long, Long, String) -> Unit,
    private val filesWorkIdState: MutableState<Long?>,
    private val downloadCategoryState: MutableState<DownloadCategory>,
) : (DownloadGroup, HomeContentAction) -> Unit {
    override fun invoke(group: DownloadGroup, action: HomeContentAction) {
        // READ never consults actionTarget. It stores the group's work id for the chooser and
        // clears any earlier chooser file id.
        if (action == HomeContentAction.READ) {
            setBookChoicesWorkId(bookChoicesWorkIdState, group.workId)
            setBookChoicesFileId(bookChoicesFileIdState, null)
            return
        }
        // openDownloadedFile gets the file entry plus the file and chooser states, so it can
        // update them as well as call onPlayFile.
        when (val target = group.actionTarget(action)) {
            is DownloadOpenTarget.File -> openDownloadedFile(
                onPlayFile,
                filesWorkIdState,
                bookChoicesWorkIdState,
                bookChoicesFileIdState,
                target.entry,
            )
            is DownloadOpenTarget.Book -> onReadBook(target.id)
            // With no single target to open, the category is forced to BOOKS and the work id is
            // stored, so the work's downloaded books are listed.
            DownloadOpenTarget.ChooseBook -> {
                setDownloadCategory(downloadCategoryState, DownloadCategory.BOOKS)
                setFilesWorkId(filesWorkIdState, group.workId)
            }
            // A null target means this action has nothing to open, so nothing happens.
            null -> Unit
        }
    }
}
