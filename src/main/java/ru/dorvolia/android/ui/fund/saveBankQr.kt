/*
 * Saves the QR code as PNG to a chosen URI: reuses the cached PNG or renders one on the default
 * dispatcher, writes it on the IO dispatcher, logs a save event and reports success or failure
 * through onFeedback, keeping saving true meanwhile.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dorvolia.analytics.AnalyticsAction

internal suspend fun saveBankQr(
    context: Context,
    uri: Uri,
    snapshot: String,
    text: String,
    image: MutableState<BankQrImage?>,
    recipientId: Long,
    saving: MutableState<Boolean>,
    onFeedback: (String) -> Unit,
) {
    saving.value = true
    try {
        // Готовый PNG берётся, только если снимок совпадает с текущим текстом; иначе QR строится заново.
        val bytes = (if (snapshot == text) image.value?.png else null) ?: withContext(Dispatchers.Default) {
            bankQrPng(snapshot)
        }
        withContext(Dispatchers.IO) { writePng(context, uri, bytes) }
        track(recipientId, AnalyticsAction.SAVE)
        onFeedback("QR-код сохранён")
    } catch (cause: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than showing the failure message.
        throw cause
    } catch (_: Exception) {
        onFeedback("Не удалось сохранить QR-код. Выберите другой файл.")
    } finally {
        saving.value = false
    }
}
