/*
 * Removes a bookmark for an owner, clears the pending deletion when it succeeds, and reports
 * failures instead of throwing.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleBookmark

private suspend fun deleteBookmark(
    app: DorvoliaApplication,
    owner: String,
    entry: BibleBookmark,
    deleting: MutableState<BibleBookmark?>,
    deletingBusy: MutableState<Boolean>,
) {
    try {
        app.bibleBookmarks.remove(owner, entry.id)
        // Cleared only after removal succeeds, so a failed delete keeps the entry selected.
        deleting.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        app.errors.report("Не удалось удалить закладку Библии.")
    } finally {
        // Runs on success, failure and cancellation alike.
        deletingBusy.value = false
    }
}
