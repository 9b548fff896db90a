/*
 * Flow collector that bumps a shared Compose int state whenever an emitted string equals its
 * owner.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class LibraryRevisionCollector(
    private val owner: String,
    private val libraryRevisionDelegate: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Non-matching values are ignored.
        if (value == owner) libraryRevisionDelegate.intValue += 1
    }
}
