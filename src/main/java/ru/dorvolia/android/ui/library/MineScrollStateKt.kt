package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun rememberMineScrollState(): MineScrollState =
    rememberSaveable(saver = MineScrollState.Saver) { MineScrollState() }

@Composable
fun MineContentList(
    scroll: MineScrollState,
    ready: Boolean,
    itemKeys: List<String>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: LazyListScope.() -> Unit,
) {
    // Used while not ready, so loading content never disturbs the saved position.
    val fallbackState = rememberLazyListState()
    // Runs after every composition; restoreWhenReady does nothing once restored.
    SideEffect {
        if (ready) {
            scroll.restoreWhenReady(itemKeys)
        }
    }
    // Keying on ready rebuilds the list when it flips, so the saved state replaces the fallback.
    key(ready) {
        LazyColumn(
            modifier = modifier,
            state = if (ready) scroll.listState else fallbackState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}
