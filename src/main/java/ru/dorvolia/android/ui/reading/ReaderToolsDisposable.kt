/*
 * On disposal, detaches the lifecycle observer and marks the model's tools inactive.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ReaderToolsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: ReaderViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // This runs after removal, so this observer cannot react to a later lifecycle event.
        model.tools.setActive(false)
    }
}
