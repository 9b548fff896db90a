/*
 * Turns a tap on a download group into a filter selection. The rail the group came from picks the
 * download category, then the group's work id is stored as the selected work for files.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState

import ru.dorvolia.android.data.library.MineRail

internal class DownloadRailSelection(
    private val rail: MineRail,
    private val downloadCategoryState: MutableState<DownloadCategory>,
    private val filesWorkIdState: MutableState<Long?>,
) : (DownloadGroup) -> Unit {
    override fun invoke(group: DownloadGroup) {
        setDownloadCategory(
            downloadCategoryState,
            when (rail) {
                MineRail.DOWNLOAD_VIDEO -> DownloadCategory.VIDEO
                MineRail.DOWNLOAD_AUDIO -> DownloadCategory.AUDIO
                MineRail.DOWNLOAD_BOOKS -> DownloadCategory.BOOKS
                else -> DownloadCategory.ALL
            },
        )
        setFilesWorkId(filesWorkIdState, group.workId)
    }
}
