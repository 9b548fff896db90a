/*
 * Keeps a lazy list's scroll position across saved instance state and puts it back once the list's
 * item keys are available. The saver records the first visible item's key with its index and
 * offset. On restore it rebuilds the list state from the index and offset and marks a restore as
 * pending. MineContentList shows a separate list state until ready is true, then switches to the
 * saved one, and a side effect calls restoreWhenReady so the saved key can be matched against the
 * current keys.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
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

class MineScrollState(
    val listState: LazyListState = LazyListState(),
    private val restoredKey: String? = null,
    private var needsRestore: Boolean = false,
) {
    /**
     * Acts at most once per restore: it scrolls to the saved key's current index, or, if the key
     * is absent or no longer present, to the saved index clamped to the last index. Example: a
     * saved index of 12 with 5 keys gives index 4. The saved pixel offset is reused in either
     * case.
     */
    fun restoreWhenReady(itemKeys: List<String>) {
        // With an empty key list the pending flag stays set, so a later call that has keys can
        // still restore.
        if (!needsRestore || itemKeys.isEmpty()) return
        // Prefer the saved item key; fall back to the saved index clamped to the current list.
        val targetIndex = restoredKey
            ?.let { key -> itemKeys.indexOf(key) }
            ?.takeIf { it >= 0 }
            ?: listState.firstVisibleItemIndex.coerceAtMost(itemKeys.lastIndex)
        // requestScrollToItem needs no coroutine, so it can run inside a SideEffect; it takes
        // effect on the next layout pass.
        listState.requestScrollToItem(targetIndex, listState.firstVisibleItemScrollOffset)
        // Clearing the flag stops later compositions from snapping the list back while the user
        // scrolls.
        needsRestore = false
    }

    companion object {
        /**
         * Saves a three-element list of key, index and offset, where an empty string stands for no
         * key and becomes null again on restore. The key is taken from the visible item whose
         * index equals firstVisibleItemIndex, and only when that key is a String. Otherwise the
         * earlier restoredKey is carried forward, so a second save before any restore keeps it.
         * Restore reads the elements by position and casts them, so the order here must match.
         */
        val Saver: Saver<MineScrollState, Any> = listSaver(
            save = { state ->
                val listState = state.listState
                val visibleKey = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { item -> item.index == listState.firstVisibleItemIndex }
                    ?.key as? String
                listOf(
                    visibleKey ?: state.restoredKey.orEmpty(),
                    listState.firstVisibleItemIndex,
                    listState.firstVisibleItemScrollOffset,
                )
            },
            restore = { values ->
                MineScrollState(
                    listState = LazyListState(
                        firstVisibleItemIndex = values[1] as Int,
                        firstVisibleItemScrollOffset = values[2] as Int,
                    ),
                    restoredKey = (values[0] as String).ifEmpty { null },
                    needsRestore = true,
                )
            },
        )
    }
}

/**
 * Creates a fresh state on first composition; after recreation it returns the saved state with a
 * restore pending.
 */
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
    // Used while not ready, so the saved list state stays out of layout until the list can show
    // its real items.
    val fallbackState = rememberLazyListState()
    // SideEffect runs after every successful composition, and restoreWhenReady returns early
    // unless a restore is pending.
    SideEffect {
        if (ready) {
            scroll.restoreWhenReady(itemKeys)
        }
    }
    // Keying on ready discards and rebuilds the LazyColumn when ready flips, instead of swapping
    // its state in place.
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
