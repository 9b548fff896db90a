/*
 * Shows a full-screen placeholder for the PDF reader while a document is being prepared, or after
 * preparation fails. The state's loading flag picks the branch: download progress with a cancel
 * action, or a failure message with an optional retry action. All actions are handed back to the
 * caller through the three callbacks.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.ui.theme.DorvoliaColors
import kotlin.ranges.coerceIn

@Composable
fun PdfReaderLoading(
    state: PdfReaderState,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("pdf-loading"),
        color = DorvoliaColors.background,
        contentColor = DorvoliaColors.ink,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(state.title)
            if (state.loading) {
                Text("Готовим PDF для чтения…")
                // A null fraction means progress is unknown, so the Elvis falls through to an
                // indeterminate spinner; the let block ends in Text, which returns Unit, so the
                // spinner appears only in that case.
                state.downloadFraction?.let { fraction ->
                    LinearProgressIndicator(
                        progress = { fraction.coerceIn(0f, 1f) },
                        color = DorvoliaColors.gold,
                        trackColor = DorvoliaColors.border,
                    )
                    // The value is clamped and then truncated, so 0.456 shows "45%" and an
                    // out-of-range 1.3 shows "100%".
                    Text("${(fraction.coerceIn(0f, 1f) * 100).toInt()}%")
                } ?: CircularProgressIndicator(color = DorvoliaColors.gold)
                TextButton(onClick = onCancel) { Text("Отмена") }
            } else {
                Text(
                    state.failure?.message ?: "Не удалось открыть PDF",
                )
                // Retry is hidden only when retryable is explicitly false; a null failure still
                // offers it.
                if (state.failure?.retryable != false) {
                    TextButton(onClick = onRetry) { Text("Повторить") }
                }
            }
            // Back is offered in both the loading and the failure state.
            TextButton(onClick = onBack) { Text("Назад") }
        }
    }
}
