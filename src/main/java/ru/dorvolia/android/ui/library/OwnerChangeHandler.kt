package ru.dorvolia.android.ui.library

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Binds the library, history, availability and artwork streams to one owner, tagging state with
 * that owner's key and generation.
 */
internal class OwnerChangeHandler(
  private val viewModel: MineViewModel,
) {
  suspend operator fun invoke(owner: Triple<Boolean, String?, Long>) {
    val (initialized, ownerId, generation) = owner
    // Before auth is initialized the owner id is not usable, so nothing is reset or subscribed.
    if (!initialized) return
    val ownerKey = viewModel.app.playbackStore.ownerKey(ownerId)
    // Clears the old owner's data before the new collectors start writing into the state.
    viewModel.update { current -> current.withOwner(ownerKey, generation) }

    // Returns only after all four collectors finish, so this call lasts as long as they run.
    coroutineScope {
      launch { viewModel.observeLibrary(ownerKey, generation) }
      launch { viewModel.collectHistory(ownerKey, generation) }
      launch { MineViewModelSyncAction(viewModel, ownerKey, generation)() }
      launch {
        // combine emits nothing until each of the three sources has emitted once; collectLatest
        // cancels an unfinished repair when any input changes.
        combine(
          MineStatePairFlow(viewModel.state).distinctUntilChanged(),
          viewModel.app.mediaArtwork.images,
          VisibilityActiveFlow(viewModel.visibility).distinctUntilChanged(),
          MineViewModelTripleCombiner()::invoke,
        ).collectLatest(MineViewModelRepairAction(viewModel, ownerKey, generation)::invoke)
      }
    }
  }

  // Resets the owner-scoped parts of the state when the owner changes; rail order and downloads
  // belong to the device and are kept.
  private fun MineState.withOwner(ownerKey: String, generation: Long): MineState =
    MineState(
      owner = ownerKey,
      generation = generation,
      downloaded = downloaded,
      savedBooks = savedBooks,
      order = order,
      downloadsLoading = downloadsLoading,
      orderLoaded = orderLoaded,
    )
}
