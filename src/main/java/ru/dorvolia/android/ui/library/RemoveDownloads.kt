/*
 * Runs a download removal from a suspend context and keeps Compose progress state in step with the
 * view-model call.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Removes the requested downloads and reports a failure through the message state. */
internal class RemoveDownloads(
    private val model: MineViewModel,
    private val request: DownloadRemoval,
    private val removing: MutableState<Boolean>,
    private val removal: MutableState<DownloadRemoval?>,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        removing.value = true
        try {
            model.removeDownloads(request)
            // The pending request is cleared only after removal succeeds, so it stays set after a
            // failure.
            removal.value = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            message.value = "Не удалось удалить часть загрузок. Попробуйте ещё раз."
        } finally {
            // This is reset in finally so the flag drops after success, failure and cancellation
            // alike.
            removing.value = false
        }
    }
}
