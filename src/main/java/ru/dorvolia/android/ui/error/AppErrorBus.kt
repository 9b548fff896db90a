package ru.dorvolia.android.ui.error

import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticOperation

/**
 * The default callback drops every report.
 */
class AppErrorBus(private val onReported: (AnalyticsDiagnostic) -> Unit = {}) {
    fun report(
        message: String,
        cause: Throwable? = null,
        operation: DiagnosticOperation = DiagnosticOperation.UI_REPORT,
        properties: AnalyticsProperties = AnalyticsProperties()
    ) {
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
