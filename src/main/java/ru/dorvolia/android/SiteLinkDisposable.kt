package ru.dorvolia.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

import ru.dorvolia.android.ui.navigation.SiteLinks

/** Cancels a pending site-link resolution and clears the native navigator if it is still this one. */
class SiteLinkDisposable(
    private val navigator: (Any?) -> Unit,
    private val siteLinkResolution: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means no resolution is pending.
        siteLinkResolution.value?.cancel()
        // The identity check keeps a navigator installed later by someone else from being cleared.
        if (SiteLinks.nativeNavigator === navigator) SiteLinks.nativeNavigator = null
    }
}
