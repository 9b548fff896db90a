/*
 * Reloads history for the given owner each time ownerChanges emits that owner, handing the
 * generation straight through to loadHistory.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun MineViewModel.observeHistory(
    ownerChanges: Flow<String>,
    owner: String,
    generation: Long,
) {
    // Nothing loads before the first matching emission, and collectLatest cancels a still-running
    // load when another matching emission arrives.
    ownerChanges
        .filter { changedOwner -> changedOwner == owner }
        .collectLatest { loadHistory(owner, generation) }
}
