/*
 * Reports each authentication flag it receives to the application's analytics as an auth-state
 * event. It is the end of the auth-state collector chain in this package.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties

internal class AnalyticsAuthStateCollector(private val application: DorvoliaApplication) :
    FlowCollector<Boolean> {
    /**
     * The Boolean is passed through unchanged as the event's authenticated property.
     */
    override suspend fun emit(value: Boolean) {
        application.analytics.track(
            AnalyticsEvent.AUTH_STATE,
            AnalyticsProperties(authenticated = value),
        )
    }
}
