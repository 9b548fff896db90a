/*
 * Maps a flow of MineViewModel.Visibility to its active flags, unwrapping each value through
 * VisibilityActiveCollector on every collection.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisibilityActiveFlow(
    private val flow: Flow<MineViewModel.Visibility>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(VisibilityActiveCollector(collector))
    }
}
