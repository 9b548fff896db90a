/*
 * Runs a download change as a coroutine body. On success it bumps the model's download revision
 * and rereads downloads; otherwise it shows a fixed failure message.
 */
package ru.dorvolia.android.ui.library

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DownloadRunner(
    private val action: suspend () -> Unit,
    private val model: MineViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            action()
            model.downloadRevision += 1
            model.readDownloads()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed change.
            throw cancelled
        } catch (_: Exception) {
            model.message("Не удалось изменить загрузки. Попробуйте ещё раз.")
        }
    }
}
