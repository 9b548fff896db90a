/*
 * Sends each emitted verse number to the view model's rememberVerse, paired with the generation
 * read from the current state.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class RememberVerseCollector(
    private val model: BibleReaderViewModel,
    private val state: State<BibleReaderState>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = model.rememberVerse(value, state.value.generation)
}
