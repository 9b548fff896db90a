package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

@Composable
internal fun IncomingSiteLinkEffect(
    url: String?,
    enabled: Boolean,
    onHandled: () -> Unit,
    onNative: (SiteDestination, String) -> Unit,
    onBrowser: (String) -> Unit,
    explicit: Boolean = false,
) {
    // The effect restarts only for a new url, so it reads the latest flags and callbacks.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentExplicit by rememberUpdatedState(explicit)
    val handled by rememberUpdatedState(onHandled)
    val native by rememberUpdatedState(onNative)
    val browser by rememberUpdatedState(onBrowser)
    LaunchedEffect(url) {
        // A null or unusable url returns before onHandled, so it stays unconsumed.
        val normalized = IncomingSiteLinks.webUrl(url) ?: return@LaunchedEffect
        handled()
        // An explicit link may open natively even when disabled; without a destination it goes to
        // the browser.
        val destination = if (currentEnabled || currentExplicit) IncomingSiteLinks.destination(normalized) else null
        if (destination != null) native(destination, normalized) else browser(normalized)
    }
}
