/*
 * Holds the analytics sink for the whole process and forwards events and diagnostics to it. Until
 * install is called, every call is dropped without error.
 */
package ru.dorvolia.android.analytics

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AppAnalytics

object AppTelemetry {
    /**
     * Volatile so that a sink installed on one thread is seen by calls from other threads; a later
     * install replaces the earlier sink.
     */
    @Volatile private var analytics: AppAnalytics? = null

    internal fun install(value: AppAnalytics) {
        analytics = value
    }

    fun track(event: AnalyticsEvent, properties: AnalyticsProperties = AnalyticsProperties()) {
        analytics?.track(event, properties)
    }

    /** The name the application's error bus reports through; the same as [diagnostic]. */
    fun reportError(value: AnalyticsDiagnostic) = diagnostic(value)

    fun diagnostic(value: AnalyticsDiagnostic) {
        analytics?.diagnostic(value)
    }

    /**
     * Each argument goes straight into the properties, so omitted ones stay null.
     */
    fun contentAction(
        content: AnalyticsContent,
        action: AnalyticsAction,
        contentId: Long? = null,
        workId: Long? = null,
        enabled: Boolean? = null,
    ) {
        track(
            AnalyticsEvent.CONTENT_ACTION,
            AnalyticsProperties(
                content = content,
                action = action,
                contentId = contentId,
                workId = workId,
                enabled = enabled,
            ),
        )
    }
}
