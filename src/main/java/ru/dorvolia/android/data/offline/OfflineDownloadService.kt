package ru.dorvolia.android.data.offline

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication

/**
 * Moves the offline queue on in the background: waiting rows are handed to DownloadManager,
 * which does the transfer itself.
 */
object OfflineDownloadService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(context: Context) {
        val app = context.applicationContext as? DorvoliaApplication ?: return
        scope.launch {
            try {
                app.offlineStore.pumpQueue()
            } catch (_: Exception) {
                app.errors.report("Не удалось продолжить очередь загрузок. Откройте «Скачанное».")
            }
        }
    }
}
