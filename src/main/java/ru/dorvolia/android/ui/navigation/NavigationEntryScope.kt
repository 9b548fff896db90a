/*
 * Wraps one navigation entry's content so it gets its own saveable state and its own view model
 * store owner, both chosen by the entry. An outer-scoped NavigationEntryStores holds the per-entry
 * owners and gets the retained entries, the state holder and the current and content entry ids
 * whenever the retained set changes.
 */
package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
internal fun NavigationEntryScope(
    navigation: AppNavigation,
    saved: SaveableStateHolder,
    entry: AppNavigationEntry = navigation.current,
    content: @Composable () -> Unit,
) {
    val stores = viewModel<NavigationEntryStores>()
    // Read before the provider below overrides it, so the outer owner is what gets passed to
    // owner(); throws when no owner is provided.
    val activity = checkNotNull(LocalViewModelStoreOwner.current)
    // Restarts only when retainedEntries changes, reading both ids at that moment.
    LaunchedEffect(navigation.retainedEntries) {
        stores.retain(
            navigation.retainedEntries,
            saved,
            navigation.current.id,
            navigation.contentEntry.id,
        )
    }
    // Keying by id keeps a new entry from reusing the previous entry's composition slots.
    key(entry.id) {
        saved.SaveableStateProvider(entry.stateKey) {
            // Each entry gets its own view model store owner.
            CompositionLocalProvider(LocalViewModelStoreOwner provides stores.owner(entry.id, activity), content)
        }
    }
}
