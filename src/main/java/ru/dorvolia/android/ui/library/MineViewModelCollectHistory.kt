/*
 * Runs historyCollector for owner at start and on each matching store change; collectLatest
 * cancels an unfinished run when a newer change arrives.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

internal suspend fun MineViewModel.collectHistory(owner: String, generation: Long) {
    merge(flowOf(owner), app.historyStore.changes)
        .filter { it == owner }
        .collectLatest(historyCollector(owner, generation))
}
