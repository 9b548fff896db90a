/*
 * On disposal, clears the owner's store, which clears every view model it holds.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.DisposableEffectResult

private class ReaderModelOwnerDisposable(
    private val modelOwner: ReaderModelOwner,
) : DisposableEffectResult {
    override fun dispose() {
        modelOwner.viewModelStore.clear()
    }
}
