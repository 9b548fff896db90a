package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Stops observing the lifecycle and saves the reading position
 * whenever the PDF leaves the composition.
 */
internal class PdfReaderDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: PdfReaderViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle callbacks once disposal has begun.
        lifecycle.removeObserver(observer)
        model.save(true)
    }
}
