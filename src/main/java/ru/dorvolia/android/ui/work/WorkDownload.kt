/*
 * Runs a download-start action, posts a notice, then reloads this work's offline entries into a
 * map keyed by OfflineEntry.key.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.offline.OfflineEntry

internal suspend fun downloadWork(
    action: suspend () -> Boolean,
    app: DorvoliaApplication,
    id: Long,
    downloadNotice: MutableState<String>,
    offlineEntries: MutableState<Map<String, OfflineEntry>>,
) {
    try {
        // A false result gets the already-downloaded-or-in-progress notice.
        val newlyStarted = action()
        downloadNotice.value = if (newlyStarted) {
            "Загрузка добавлена. Ход виден здесь и в «Скачанном»."
        } else {
            "Эти файлы уже скачаны или загружаются."
        }
        val entries = app.offlineStore.entriesForWork(id)
        offlineEntries.value = entries.associateBy(OfflineEntry::key)
    } catch (failure: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than being reported as a failure.
        throw failure
    } catch (failure: Exception) {
        app.errors.report("Не удалось начать загрузку. Проверьте память и ссылку файла.")
    }
}
