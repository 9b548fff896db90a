/*
 * Tags every character of reader text with a "row:offset" string annotation so a selection still
 * knows where it came from in the document. readerSelectedQuote turns the selected texts back into
 * a quote with start and end cursors. ReaderQuoteSelection wraps the content in a
 * SelectionContainer and adds context-menu items that read the current selection, pass the quote
 * to a callback, then clear the selection and close the menu.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

private const val readerOriginTag = "dorvolia-reader-origin"

fun readerSelectionText(
    text: AnnotatedString,
    row: Int?,
    start: Int = 0,
): AnnotatedString {
    // A null row returns the text without tags, so readerSelectedQuote later finds no annotations
    // in it.
    if (row == null) return text
    val result = AnnotatedString.Builder(text)
    // One annotation per character: for "ab" with row 3 and start 10, "3:10" covers [0,1) and
    // "3:11" covers [1,2).
    repeat(text.length) { index ->
        result.addStringAnnotation(
            tag = readerOriginTag,
            annotation = "$row:${start + index}",
            start = index,
            end = index + 1,
        )
    }
    return result.toAnnotatedString()
}

fun readerSelectionText(
    text: String,
    row: Int?,
    start: Int = 0,
): AnnotatedString =
    readerSelectionText(
        text = AnnotatedString(text),
        row = row,
        start = start,
    )

fun readerSelectedQuote(texts: List<AnnotatedString>): ReaderSelectedQuote? {
    val annotations =
        texts
            .filter { it.isNotEmpty() }
            .flatMap { it.getStringAnnotations(readerOriginTag, 0, it.length) }
    // Returns null for an empty selection or for one that holds only untagged text.
    if (annotations.isEmpty()) return null
    // The start comes from the first annotation and the end from the last, so the quote's range
    // depends on the selected texts arriving in document order.
    val start = annotations.first().item.toReaderCursor()
    // The end is exclusive: if the last annotation is "3:11", the end cursor is row 3, character
    // 12.
    val end = annotations.last().item.toReaderCursor().let { it.copy(character = it.character + 1) }
    return ReaderSelectedQuote(
        text =
            texts
                .filter { it.isNotEmpty() }
                .joinToString("\n") { it.text },
        start = start,
        end = end,
    )
}

/**
 * Expects exactly the "row:offset" form written above; any other string throws during the split or
 * the toInt calls.
 */
private fun String.toReaderCursor(): ReaderCursor {
    val parts = split(':')
    return ReaderCursor(parts[0].toInt(), parts[1].toInt())
}

/**
 * Wraps reader text in a standard Android copy/select selection container and adds a quote action
 * that preserves canonical document coordinates.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReaderQuoteSelection(
    modifier: Modifier = Modifier,
    onQuote: ((ReaderSelectedQuote) -> Unit)? = null,
    onHighlight: ((ReaderSelectedQuote) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Without onQuote, no menu items are added and onHighlight is ignored.
    if (onQuote == null) {
        SelectionContainer(modifier, content = content)
        return
    }
    val selection = rememberSelectionState()
    // Holds the latest callbacks so the remembered menu lambda still calls them after
    // recomposition without being rebuilt.
    val quoteState = rememberUpdatedState(onQuote)
    val highlightState = rememberUpdatedState(onHighlight)
    ReaderSelectionMenu {
        val menuComponents: TextContextMenuBuilderScope.() -> Unit =
            remember(selection, quoteState, onHighlight, highlightState) {
                {
                    item(ReaderQuoteAction, "Сохранить цитату") {
                        readerSelectedQuote(selection.selectedTexts)?.let { quoteState.value(it) }
                        selection.clear()
                        close()
                    }
                    if (onHighlight != null) {
                        item(ReaderHighlightAction, "Выделить и добавить заметку") {
                            readerSelectedQuote(selection.selectedTexts)?.let { highlightState.value?.invoke(it) }
                            selection.clear()
                            close()
                        }
                    }
                }
            }
        val quoteModifier = modifier.appendTextContextMenuComponents(menuComponents)
        SelectionContainer(selection, quoteModifier, content)
    }
}
