/*
 * Keeps the reader's screen on while the user interacts, and lets it turn off once the chosen
 * timeout passes with no key, touch or scroll input. Input handlers bump a counter, which restarts
 * a timer effect. The timer's waiting flag gates a disposable effect that sets keepScreenOn and
 * restores the earlier value when it leaves composition.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.dorvolia.android.data.settings.ReaderScreenTimeout

@Composable
internal fun Modifier.readerScreenAwakeModifier(
    timeout: ReaderScreenTimeout,
    enabled: Boolean,
    activityKey: Any?
): Modifier {
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    // Active only while enabled and the lifecycle is at least RESUMED, so leaving the screen drops
    // the keep-on effect.
    val active = enabled && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // The value itself is never read; each increment changes an effect key and restarts the timer.
    val activity = remember { mutableIntStateOf(0) }
    val touching = remember { mutableStateOf(false) }
    val waiting = remember { mutableStateOf(false) }

    // Restarts on every interaction; the screen stays on until the timeout passes untouched.
    LaunchedEffect(timeout, active, activity.intValue, touching.value, activityKey) {
        // Clears a stale press when inactive so it cannot block the timer after resuming.
        if (!active) touching.value = false
        waiting.value = active && timeout != ReaderScreenTimeout.SYSTEM
        // While a finger is held no delay runs, so waiting stays true until a release bumps
        // activity.
        if (!waiting.value || touching.value) return@LaunchedEffect
        // A null millis leaves waiting true with no expiry.
        timeout.millis?.let {
            delay(it)
            waiting.value = false
        }
    }

    // When this turns false the effect leaves composition and onDispose restores the previous
    // flag.
    if (waiting.value && active && timeout != ReaderScreenTimeout.SYSTEM) {
        DisposableEffect(view) {
            val previous = view.keepScreenOn
            view.keepScreenOn = true
            onDispose { view.keepScreenOn = previous }
        }
    }

    return onPreviewKeyEvent {
        activity.intValue += 1
        // Returning false leaves the key event unconsumed.
        false
    }.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass observes events before children without consuming them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val wasTouching = touching.value
                val isTouching = event.changes.any { it.pressed }
                // Only press or release transitions and scrolls count; moving a held finger does
                // not reset the timer.
                if (wasTouching != isTouching || event.type == PointerEventType.Scroll) {
                    activity.intValue += 1
                }
                touching.value = isTouching
            }
        }
    }
}
