/*
 * Loads the owner's library once at start, then again whenever the app's library store reports a
 * change for that same owner.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun MineViewModel.observeLibrary(owner: String, generation: Long) {
    // flowOf(owner) supplies the first emission, so the initial load runs immediately;
    // collectLatest cancels an unfinished load when a newer matching change arrives.
    merge(flowOf(owner), app.libraryStore.changes)
        .filter { changed -> changed == owner }
        .collectLatest { loadLibrary(owner, generation) }
}
