/*
 * Function object that asks the view model to cancel every download belonging to a group's work
 * id.
 */
package ru.dorvolia.android.ui.library

internal class CancelDownloadsAction(
    private val model: MineViewModel,
) : (DownloadGroup) -> Unit {
    override fun invoke(group: DownloadGroup) {
        model.cancelDownloads(group.workId)
    }
}
