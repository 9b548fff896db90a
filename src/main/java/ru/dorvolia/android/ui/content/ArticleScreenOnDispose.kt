/*
 * Cleanup result for a disposable effect.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ArticleScreenOnDispose(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver, private val currentSave: State<() -> Unit>) : DisposableEffectResult {
        /**
         * The observer is removed first. The save callback is read from State at disposal time, so
         * the latest lambda runs rather than the one held at construction.
         */
        override fun dispose() {
            lifecycle.removeObserver(observer)
            currentSave.value()
        }
    }
