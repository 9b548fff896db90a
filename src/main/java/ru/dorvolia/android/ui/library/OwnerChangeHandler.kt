package ru.dorvolia.android.ui.library

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Binds all playback-store and artwork streams to one owner, tagging state with that owner's key
 * and generation.
 */
private class OwnerChangeHandler(
  private val viewModel: MineViewModel,
) {
  suspend operator fun invoke(owner: Triple<Boolean, String, Long>) {
    val (initialized, ownerId, generation) = owner
    // Before auth is initialized the owner id is not usable, so nothing is reset or subscribed.
    if (!initialized) return
    val ownerKey = viewModel.app.playbackStore.ownerKey(ownerId)
    // Clears the old owner's data before the new collectors start writing into the state.
    viewModel.update { current -> current.withOwner(ownerKey, generation) }

    // Returns only after all four collectors finish, so this call lasts as long as they run.
    coroutineScope {
      launch {
        viewModel.app.playbackStore.progress(ownerKey).collectLatest { entities ->
          viewModel.update { current ->
            current.copy(
              progressItems = entities.map { entity ->
                PlaybackProgressUi(
                  trackKey = entity.trackKey,
                  trackOrigin = PlaybackOriginUi.valueOf(
                    entity.originKind,
                    entity.originId,
                    entity.originTitle,
                    entity.segmentId,
                  ),
                  collectionTitle = entity.collectionTitle,
                  speakerName = entity.speakerName,
                  trackNumber = entity.trackNumber,
                  positionMs = entity.positionMs,
                  durationMs = entity.durationMs,
                  isCompleted = entity.isCompleted,
                  updatedAt = entity.updatedAt,
                )
              },
            )
          }
        }
      }
      launch {
        // linkedSetOf keeps store order and drops duplicate track ids.
        viewModel.app.playbackStore.saved(ownerKey).collectLatest { entities ->
          viewModel.update { current ->
            current.copy(
              savedRecords = entities.map { it.toUiRecord() },
              savedIds = entities.mapTo(linkedSetOf()) { it.trackId },
            )
          }
        }
      }
      launch {
        viewModel.app.playbackStore.listens(ownerKey, limit = 20).collectLatest { entities ->
          viewModel.update { current ->
            current.copy(listenRecords = entities.map { it.toUiRecord() })
          }
        }
      }
      launch {
        // Only a change of mine id restarts artwork work, not every state update.
        val mineStateFlow = viewModel.state
          .map { it.mineState?.id }
          .distinctUntilChanged()
        // combine emits nothing until each of the three sources has emitted once.
        val mineArtworkFlow = combine(
          mineStateFlow,
          viewModel.app.mediaArtwork.images,
          flow { viewModel.visibility.collect(VisibilityCollector(this)) }.distinctUntilChanged(),
        ) { mineId, images, isVisible -> MineArtworkTask(mineId, images, isVisible) }
        // collectLatest cancels an unfinished resolve when any input changes.
        mineArtworkFlow.collectLatest(MineArtworkResolverCollector(viewModel, ownerKey, generation))
      }
    }
  }

  // Resets the owner-scoped parts of the state when the owner changes.
  private fun MineState.withOwner(ownerKey: String, generation: Long): MineState =
    copy(
      ownerKey = ownerKey,
      ownerGeneration = generation,
      progressByTrack = emptyMap(),
      progressItems = emptyList(),
      hasPreviewMaterial = true,
      hasRecentActivity = true,
      isLoading = false,
      error = null,
      downloadedTrackIds = emptySet(),
      artwork = emptyMap(),
    )
}
