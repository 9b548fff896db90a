/*
 * Increments the view model's download revision once for every Unit emitted into it.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.FlowCollector

internal class RevisionBumpCollector(private val viewModel: MineViewModel) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    viewModel.downloadRevision += 1L
  }
}
