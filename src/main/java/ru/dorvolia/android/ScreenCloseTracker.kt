/*
 * Acts as the cleanup result of a Compose disposable effect and reports how long a screen stayed
 * open once the effect is disposed.
 */
package ru.dorvolia.android

import android.os.SystemClock

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties

/** Emit `screen_close` with the visit duration in seconds on dispose, unless the splash is showing. */
class ScreenCloseTracker(
    private val app: DorvoliaApplication,
    private val properties: AnalyticsProperties,
    private val enteredAt: Long,
    private val showingSplash: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The splash flag is read when dispose runs, so no event is sent while the splash is
        // showing.
        if (showingSplash.value) return
        // The duration is the elapsedRealtime difference from enteredAt, and integer division
        // truncates it, so 2,999 ms gives 2.
        app.analytics.track(
            AnalyticsEvent.SCREEN_CLOSE,
            properties.copy(durationSeconds = (SystemClock.elapsedRealtime() - enteredAt) / 1000L),
        )
    }
}
