/*
 * Shares PNG bytes through the system chooser: builds the share intent on the IO dispatcher,
 * starts the chooser, logs a share event, and shows a failure message if any step throws.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dorvolia.analytics.AnalyticsAction

internal suspend fun shareBankQr(
    context: Context,
    png: ByteArray,
    recipientId: Long,
    sharing: MutableState<Boolean>,
    onFeedback: (String) -> Unit,
) {
    try {
        val intent = withContext(Dispatchers.IO) { shareIntent(context, png) }
        context.startActivity(Intent.createChooser(intent, "Поделиться QR-кодом"))
        track(recipientId, AnalyticsAction.SHARE)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        onFeedback("Не удалось отправить QR-код")
    } finally {
        // The flag is only cleared here; nothing in this function sets it.
        sharing.value = false
    }
}
