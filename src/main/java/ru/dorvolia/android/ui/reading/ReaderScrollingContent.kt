/*
 * Shows a book's rows as a vertically scrolling list and keeps the reading position in step with
 * it. Each row reports its text layout into a cache keyed by row index. One effect uses the
 * visible items and those layouts to work out character ranges for onVisibleText. Another restores
 * the initial cursor, then publishes a new cursor while the user scrolls. Taps either open the
 * menu or scroll by most of the screen, and the cursor is published the same way afterwards.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.abs
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderTapAction
import ru.dorvolia.android.data.reading.readerTapAction

@Composable
internal fun ReaderScrollingContent(
    book: ReaderBook,
    rows: List<ReaderRow>,
    preferences: ReaderPreferences,
    palette: ReaderPalette,
    initial: ReaderCursor,
    onCursor: (ReaderCursor) -> Unit,
    onTap: () -> Unit,
    onFootnote: (String) -> Unit,
    onBible: (String) -> Unit,
    onVisibleText: (ReaderVisibleText) -> Unit = {},
    onQuote: ((ReaderSelectedQuote) -> Unit)? = null,
    onHighlight: ((ReaderSelectedQuote) -> Unit)? = null,
    highlights: Map<Pair<String, Int>, List<ReaderTextHighlight>> = emptyMap(),
    onAnnotation: (String) -> Unit = {},
    ) {
    // With empty rows lastIndex is -1, so it is raised to 0 to keep the coerceIn range valid.
    val list = rememberLazyListState(initialFirstVisibleItemIndex = initial.row.coerceIn(0, rows.lastIndex.coerceAtLeast(0)))
    // Filled by each row's onTextLayout callback. When a row's entry is missing, the cursor falls
    // back to that row's start and the row is left out of the visible text.
    val layouts = remember { mutableStateMapOf<Int, TextLayoutResult>() }
    val visible = remember { mutableStateOf(ReaderVisibleText(emptyList(), "")) }
    // The long-running collector in LaunchedEffect(Unit) reads rows and onCursor through these
    // holders, so it sees fresh values without restarting.
    val latestRows = rememberUpdatedState(rows)
    val latestOnCursor = rememberUpdatedState(onCursor)
    // Keyed on rows because the snapshotFlow below captures rows directly.
    LaunchedEffect(list, rows) {
        snapshotFlow {
            list.layoutInfo.visibleItemsInfo.mapNotNull { item ->
                val idx = item.index
                val row = rows.getOrNull(idx) ?: return@mapNotNull null
                // Image paragraphs have no text layout, so they count as visible with an empty
                // 0..0 piece.
                if (row is ReaderRow.Paragraph && row.value.imagePath != null) {
                    return@mapNotNull ReaderTextPiece(idx, 0, 0)
                }
                val layout = layouts[idx] ?: return@mapNotNull null
                if (layout.lineCount == 0) return@mapNotNull null
                // Paragraph offsets are relative to the row's slice, so start turns them into book
                // text offsets.
                val rowStart = (row as? ReaderRow.Paragraph)?.start ?: 0
                val viewportStart = list.layoutInfo.viewportStartOffset
                val viewportEnd = list.layoutInfo.viewportEndOffset
                // These are pixel bounds inside the row. Example: viewport 0..800, item offset
                // -120, layout height 400 gives topInRow 120 and bottomInRow 400.
                val topInRow = (viewportStart - item.offset).coerceAtLeast(0)
                val bottomInRow = (viewportEnd - item.offset).coerceAtMost(layout.size.height)
                // The text part of the row is entirely outside the viewport, for example when only
                // its bottom padding shows.
                if (bottomInRow <= topInRow) return@mapNotNull null
                val firstLine = layout.getLineForVerticalPosition(topInRow.toFloat())
                // bottomInRow is exclusive, so the last visible pixel is one above it.
                val lastLine = layout.getLineForVerticalPosition((bottomInRow - 1).toFloat())
                ReaderTextPiece(
                    row = idx,
                    start = rowStart + layout.getLineStart(firstLine),
                    end = rowStart + layout.getLineEnd(lastLine),
                )
            }
        }
            .distinctUntilChanged()
            .collect { pieces ->
                visible.value = readerVisibleText(rows, pieces)
                // Called only when the set of visible pieces has changed.
                onVisibleText(visible.value)
            }
    }
    LaunchedEffect(Unit) {
        val row = initial.row.coerceIn(0, rows.lastIndex.coerceAtLeast(0))
        list.scrollToItem(row)
        // Give the restored row a few frames to report its text layout.
        repeat(3) { withFrameNanos {} }
        // If the row has not reported a layout within those frames, it stays at offset 0 and the
        // saved character is ignored.
        val layout = layouts[row]
        if (layout != null && layout.layoutInput.text.isNotEmpty()) {
            val rowStart = (rows[row] as? ReaderRow.Paragraph)?.start ?: 0
            // Example: rowStart 500 and character 530 give offset 30 inside the row. The list then
            // scrolls so the top of the line containing it sits at the viewport top.
            val line = layout.getLineForOffset((initial.character - rowStart).coerceIn(0, layout.layoutInput.text.lastIndex))
            list.scrollToItem(row, layout.getLineTop(line).toInt().coerceAtLeast(0))
        }
        // The emission after the restore is dropped by the isScrollInProgress check below.
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect {
                // Only scrolling in progress publishes a cursor; the initial emission and restore are skipped.
                if (!list.isScrollInProgress) return@collect
                val visibleRow = it.first
                val visibleOffset = it.second
                val layout = layouts[visibleRow]
                // The item's scroll offset can go past the text height because of the bottom
                // padding, so it is clamped to the layout height.
                val lineStart = if (layout != null && layout.lineCount > 0) {
                    layout.getLineStart(
                        layout.getLineForVerticalPosition(visibleOffset.toFloat().coerceAtMost(layout.size.height.toFloat()))
                    )
                } else 0
                val rowStart = (latestRows.value.getOrNull(visibleRow) as? ReaderRow.Paragraph)?.start ?: 0
                latestOnCursor.value(ReaderCursor(visibleRow, rowStart + lineStart))
                // Keep cached layouts only for rows near the visible one.
                layouts.keys
                    .filter { abs(it - visibleRow) > 30 }
                    .forEach(layouts::remove)
            }
    }
    ReaderQuoteSelection(onQuote = onQuote, onHighlight = onHighlight) {
        val scope = rememberCoroutineScope()
        // When swipe is off, finger scrolling is disabled but taps still turn pages.
        val scrollWithFinger = preferences.turning.swipe
        LazyColumn(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .testTag("reader-scroll")
                .pointerInput(onTap, preferences.turning) {
                    // Tap positions are turned into fractions of the list size, with width and
                    // height raised to at least 1 to avoid dividing by zero. The pointer handler
                    // restarts when onTap or the turning settings change.
                    detectReaderTap { position ->
                        val action = readerTapAction(
                            preferences.turning,
                            position.x / size.width.coerceAtLeast(1),
                            position.y / size.height.coerceAtLeast(1),
                        )
                        if (action == ReaderTapAction.MENU) {
                            onTap()
                        } else {
                            scope.launch {
                                // Any action other than NEXT or MENU scrolls backwards.
                                val direction = if (action == ReaderTapAction.NEXT) 1 else -1
                                // Scrolling 90% of the height keeps a tenth of the previous screen
                                // visible. For example, 1000 px scrolls 900 px.
                                val distance = size.height * 0.9f * direction
                                if (preferences.turning.animated) list.animateScrollBy(distance) else list.scrollBy(distance)
                                // The cursor is worked out as in the scroll collector, from the
                                // position after the scroll has finished.
                                val visibleRow = list.firstVisibleItemIndex
                                val layout = layouts[visibleRow]
                                val lineStart = if (layout != null && layout.lineCount > 0) {
                                    layout.getLineStart(
                                        layout.getLineForVerticalPosition(list.firstVisibleItemScrollOffset.toFloat().coerceAtMost(layout.size.height.toFloat()))
                                    )
                                } else 0
                                val rowStart = (latestRows.value.getOrNull(visibleRow) as? ReaderRow.Paragraph)?.start ?: 0
                                latestOnCursor.value(ReaderCursor(visibleRow, rowStart + lineStart))
                            }
                        }
                    }
                },
            state = list,
            contentPadding = PaddingValues(horizontal = preferences.horizontal.dp, vertical = preferences.vertical.dp),
            userScrollEnabled = scrollWithFinger,
        ) {
            // Keys come from row.key, but layouts are cached by index, so a changed rows list can
            // leave stale cache entries until they are overwritten.
            itemsIndexed(rows, key = { _, row -> row.key }) { index, row ->
                val paragraphGap = if (row is ReaderRow.Paragraph && row.end < row.value.text.length) 0.dp else preferences.paragraphSpacing.dp
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = paragraphGap)
                when (row) {
                    is ReaderRow.Heading -> {
                        // Heading highlights use the chapter id with index -1, which keeps them
                        // apart from paragraph highlights.
                        val markedHeading = readerMarkedHeading(
                            text = row.document.chapter.title,
                            from = 0,
                            to = row.document.chapter.title.length,
                            marks = highlights[row.document.chapter.id to -1].orEmpty(),
                            onAnnotation = onAnnotation,
                        )
                        // The row index is passed for quote selection only when onQuote is set.
                        Text(
                            readerSelectionText(markedHeading, index.takeIf { onQuote != null }),
                            rowModifier,
                            style = readerTextStyle(preferences, palette.text, heading = true),
                            onTextLayout = { layouts[index] = it },
                        )
                    }
                    is ReaderRow.Paragraph -> if (row.value.imagePath != null) {
                        // Images get a fixed 300 dp height whatever their size.
                        ReaderImage(book, row.value.imagePath, rowModifier.height(300.dp))
                    } else {
                        // row.start and row.end limit the paragraph to this row's slice.
                        // Highlights are looked up by chapter id and paragraph index.
                        ReaderParagraphText(
                            row.value,
                            readerTextStyle(preferences, palette.text),
                            palette.accent,
                            rowModifier,
                            onFootnote,
                            onBible,
                            { layout -> layouts[index] = layout },
                            row.start,
                            row.end,
                            index.takeIf { onQuote != null },
                            highlights[row.document.chapter.id to row.index].orEmpty(),
                            onAnnotation,
                        )
                    }
                }
            }
        }
    }
}
