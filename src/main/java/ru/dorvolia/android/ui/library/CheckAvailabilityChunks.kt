/*
 * Checks availability in sequential chunks of at most 100 ids and merges each successful answer
 * into the view model state, but only while the owner and generation still match.
 */
package ru.dorvolia.android.ui.library

import java.util.concurrent.CancellationException

import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MineViewModel.checkAvailabilityChunks(
    ids: List<Long>,
    owner: String,
    generation: Long,
) {
    ids.chunked(100).forEach { availabilityIds ->
        // A failed chunk is skipped; cancellation still propagates.
        try {
            // Each chunk first drops its own ids, then adds what the server returned, so ids that
            // became available disappear while other chunks' results stay.
            when (val result = checkAvailability(availabilityIds)) {
                is ApiResult.Success -> if (current(owner, generation)) update { current ->
                    current.copy(
                        unavailableWorks = current.unavailableWorks - availabilityIds.toSet() +
                            result.value.unavailableIds,
                        foreignAgentNotices = current.foreignAgentNotices - availabilityIds.toSet() +
                            result.value.notices,
                    )
                }
                is ApiResult.Failure -> Unit
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
}
