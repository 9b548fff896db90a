/*
 * Suspends while collecting pager and rebasing state, passing each change to ScrollSettleCollector
 * until the caller is cancelled.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

internal suspend fun watchScrollSettle(
    pager: PagerState,
    rebasing: MutableState<Boolean>,
    pages: MutableState<List<ReaderPage>?>,
    onCursor: (ReaderCursor) -> Unit,
) {
    // Each call gets its own flag, so it starts with no scroll pending.
    val readerScrolled = Ref.BooleanRef()
    // snapshotFlow emits only when the triple differs from its last value.
    snapshotFlow { Triple(pager.isScrollInProgress, pager.settledPage, rebasing.value) }
        .collect(ScrollSettleCollector(readerScrolled, pages, onCursor))
}
