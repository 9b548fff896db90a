/*
 * Sends at most one reader-action event when this composable leaves composition. The event goes
 * only if the value it started with differs from its latest value. The event reuses the latest
 * properties, with the action replaced by LAYOUT.
 */
package ru.dorvolia.android.analytics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties

@Composable
internal fun ReaderPreferenceTelemetry(
    value: Any,
    properties: AnalyticsProperties
) {
    // These keep the newest value and properties readable from the dispose callback. The effect,
    // keyed on Unit, does not restart when they change.
    val latestValue by rememberUpdatedState(value)
    val latestProperties by rememberUpdatedState(properties)
    DisposableEffect(Unit) {
        val initialValue = value
        onDispose {
            // The check uses equals, so changing a setting and then returning to its first value
            // sends nothing.
            if (initialValue != latestValue) {
                AppTelemetry.track(
                    event = AnalyticsEvent.READER_ACTION,
                    properties = latestProperties.copy(action = AnalyticsAction.LAYOUT)
                )
            }
        }
    }
}
