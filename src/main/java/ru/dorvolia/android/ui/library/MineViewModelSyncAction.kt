/*
 * Checks availability for ids selected from the model's catalogue ids and its visibility active
 * flag, rechecking whenever that selection changes.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** Класс-обёртка для отслеживания состояния и видимости. */
internal class MineViewModelSyncAction(
    private val model: MineViewModel,
    private val owner: String,
    private val generation: Long,
) {
    suspend operator fun invoke() {
        // combine waits for one value from each de-duplicated source, then reselects on every
        // change.
        combine(
            model.state
                .catalogueIdsFlow()
                .distinctUntilChanged(),
            model.visibility
                .let(::VisibilityActiveFlow)
                .distinctUntilChanged(),
            ::selectAvailableIds,
        )
            .distinctUntilChanged()
            .collectLatest { ids -> model.checkAvailabilityChunks(ids, owner, generation) }
    }
}
