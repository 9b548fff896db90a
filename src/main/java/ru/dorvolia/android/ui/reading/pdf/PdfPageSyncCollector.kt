/*
 * Keeps the reader's position in step with the pager: each distinct current page that differs from
 * the recorded page is sent to move with zoom 1 and offsets 0.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Moves the reader to the page the pager settles on, unless it is already there.
@Composable
private fun PdfPageSyncEffect(
    pager: PagerState,
    state: PdfReaderState,
    move: (Int, Float, Float, Float) -> Unit,
) {
    // Updated state lets the running collector see the newest position and callback without
    // restarting.
    val currentPosition by rememberUpdatedState(state.position)
    val currentMove by rememberUpdatedState(move)

    LaunchedEffect(pager) {
        snapshotFlow { pager.currentPage }
            .distinctUntilChanged()
            .collect { page ->
                if (page != currentPosition.page) currentMove(page, 1f, 0f, 0f)
            }
    }
}
