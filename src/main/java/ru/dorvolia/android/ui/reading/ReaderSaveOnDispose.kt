/*
 * On disposal, detaches the lifecycle observer and then runs the latest save action.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ReaderSaveOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val latestSave: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The State is read here, so the newest save lambda runs, not one captured earlier.
        latestSave.value()
    }
}
