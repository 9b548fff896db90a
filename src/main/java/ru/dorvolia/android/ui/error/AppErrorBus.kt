package ru.dorvolia.android.ui.error

import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticOperation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The default callback drops every report. Each message waits in [messages] until the app's
 * snackbar takes it.
 */
class AppErrorBus(private val onReported: (AnalyticsDiagnostic) -> Unit = {}) {
    private val notices = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = notices.receiveAsFlow()

    fun report(
        message: String,
        cause: Throwable? = null,
        operation: DiagnosticOperation = DiagnosticOperation.UI_REPORT,
        properties: AnalyticsProperties = AnalyticsProperties()
    ) {
        notices.trySend(message)
        // Reporting must never break the caller; failures of the callback are swallowed.
        try {
            // Capture also runs inside the try, so its failures are swallowed too; Errors other
            // than LinkageError still propagate.
            onReported(AnalyticsDiagnostic.capture(operation, cause, properties))
        } catch (e: Exception) {
        } catch (e: LinkageError) {
        }
    }
}
