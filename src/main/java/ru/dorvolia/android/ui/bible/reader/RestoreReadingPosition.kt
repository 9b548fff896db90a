/*
 * Scrolls the reader list back to the state's reading verse. Joined mode waits for a layout
 * matching the current joined text and style, then turns the verse's character offset into a line
 * top; list mode scrolls to the matching verse item.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

private suspend fun restoreReadingPosition(
    joinedMode: Boolean,
    list: LazyListState,
    joined: JoinedBibleText,
    joinedTextInset: Float,
    restoring: androidx.compose.runtime.MutableState<Boolean>,
    state: State<BibleReaderState>,
    layout: androidx.compose.runtime.MutableState<TextLayoutResult?>,
    readingStyle: TextStyle
) {
    restoring.value = true
    if (state.value.loading || state.value.verses.isEmpty()) return
    if (joinedMode) {
        list.scrollToItem(1)
        // Wait until the joined text has been laid out with the current reading style.
        val result = snapshotFlow { layout.value }
            .filter {
                it != null &&
                    it.layoutInput.text.text == joined.annotated.text &&
                    it.layoutInput.style.fontSize == readingStyle.fontSize &&
                    it.layoutInput.style.fontFamily == readingStyle.fontFamily
            }
            .first()!!
        // Takes the last verse start at or before readingVerse; with offsets (1,0),(5,120) and
        // verse 7 this yields 120, and 0 if none qualifies.
        val offset = joined.offsets.lastOrNull { it.first <= state.value.readingVerse }?.second ?: 0
        val target = result.getLineTop(result.getLineForOffset(offset))
        // The scroll offset within item 1 is the text inset plus that line's top.
        list.scrollToItem(1, (joinedTextInset + target).toInt())
    } else {
        // An index of -1, when no verse reaches readingVerse, becomes 0.
        val index = state.value.verses.indexOfFirst { it.number >= state.value.readingVerse }.coerceAtLeast(0)
        list.scrollToItem(index + 1)
    }
    restoring.value = false
}
