package ru.dorvolia.android.ui.media

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * Resets catalog list scroll when [queryKey] changes.
 * The last-seen query is kept in saveable state, so it survives configuration changes.
 */
@Composable
fun MediaCatalogScrollReset(
    listState: LazyListState,
    queryKey: String,
) {
    // Seeded with the current key, so the first composition never scrolls.
    var trackedQueryKey by rememberSaveable { mutableStateOf(queryKey) }
    LaunchedEffect(queryKey) {
        // After a configuration change the restored key still matches, so the saved scroll
        // position is kept.
        if (trackedQueryKey != queryKey) {
            listState.scrollToItem(0)
        }
        trackedQueryKey = queryKey
    }
}
