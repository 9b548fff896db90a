/*
 * Bumps the view model's download revision once per emitted set, ignoring its contents, so empty
 * sets still count.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.FlowCollector

internal class RevisionSetCollector(private val viewModel: MineViewModel) : FlowCollector<Set<Long>> {
  override suspend fun emit(value: Set<Long>) {
    viewModel.downloadRevision += 1L
  }
}
