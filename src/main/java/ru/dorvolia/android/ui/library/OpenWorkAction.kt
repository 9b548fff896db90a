/*
 * Function object that passes a download group's work id to the onWork callback.
 */
package ru.dorvolia.android.ui.library

internal class OpenWorkAction(
    private val onWork: (Long) -> Unit,
) : (DownloadGroup) -> Unit {
    override fun invoke(group: DownloadGroup) = onWork(group.workId)
}
