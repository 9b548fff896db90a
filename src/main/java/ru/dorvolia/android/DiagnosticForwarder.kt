/*
 * Passes each analytics diagnostic it receives straight to app telemetry, with no filtering or
 * transformation.
 */
package ru.dorvolia.android

import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.android.analytics.AppTelemetry

internal class DiagnosticForwarder(
    private val telemetry: AppTelemetry,
) {
    operator fun invoke(diagnostic: AnalyticsDiagnostic) {
        telemetry.diagnostic(diagnostic)
    }
}
