/*
 * Renders one reader paragraph as a Compose Text, formatting only a window of the paragraph around
 * the visible range. The window is formatted, footnote spans get a style and a string annotation,
 * Bible references are annotated, and the result is cut down to the visible range. Footnote and
 * Bible annotations then become clickable links. Highlights add a background and, when they carry
 * an annotation id, annotation links in the gaps between those links. The start, end and highlight
 * offsets are paragraph offsets, and windowStart shifts them into formatted-text offsets.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import ru.dorvolia.android.data.reading.ReaderBlock
import ru.dorvolia.android.data.reading.ReaderParagraph
import ru.dorvolia.android.data.reading.ReaderSpan
import ru.dorvolia.android.ui.bible.BibleReferences

/**
 * Виртуализированный рендер абзаца источника.
 *
 * Текст форматируется только для окна вокруг видимого диапазона `start`..`end`
 * с запасом по 128 символов с каждой стороны.
 */
@Composable
internal fun ReaderParagraphText(
    paragraph: ReaderParagraph,
    style: TextStyle,
    accent: Color,
    modifier: Modifier = Modifier,
    onFootnote: (String) -> Unit,
    onBibleReference: (String) -> Unit,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    start: Int = 0,
    end: Int = paragraph.text.length,
    selectionRow: Int? = null,
    highlights: List<ReaderTextHighlight> = emptyList(),
    onAnnotation: (String) -> Unit = {},
) {
    // With start = 300, end = 500 and a 550-character paragraph, the window is 172..550.
    val windowStart = (start - 128)
        .coerceAtLeast(0)
    val windowEnd = (end + 128)
        .coerceAtMost(paragraph.text.length)
    // Keyed on the clamped bounds, so the slice is rebuilt only when the window itself moves.
    val windowParagraph = remember(paragraph, windowStart, windowEnd) {
        readerParagraphWindow(
            paragraph = paragraph,
            start = windowStart,
            end = windowEnd,
        )
    }
    val formattedText = remember(windowParagraph, accent) {
        val text = readerFormattedText(windowParagraph)
        // Footnotes are underlined in the accent colour and tagged so they can become links below.
        val annotated = AnnotatedString.Builder(text)
        // Offsets add up span text lengths from the window start, so they match the formatted text
        // only while it keeps the window's characters at the same positions.
        var offset = 0
        windowParagraph.spans.forEach { span ->
            val spanEnd = offset + span.text.length
            // A null or blank footnote text leaves the span plain, and only the offset advances.
            if (!span.footnoteText.isNullOrBlank()) {
                annotated.addStyle(
                    SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
                    offset,
                    spanEnd,
                )
                annotated.addStringAnnotation("footnote", span.footnoteText, offset, spanEnd)
            }
            offset = spanEnd
        }
        // Bible reference detection runs on the text that already has footnotes, and the link step
        // below reads its "bible-reference" annotations.
        BibleReferences.annotate(annotated.toAnnotatedString(), accent)
    }
    // Trailing newlines of the visible range are dropped unless it reaches the end of the paragraph.
    val chunk = if (end >= paragraph.text.length) {
        end
    } else {
        val visible = paragraph.text.substring(start, end)
        val cleanVisible = visible.trimEnd('\n')
        // For example, a visible range 300..500 that ends in two newlines gives chunk 498.
        end - (visible.length - cleanVisible.length)
    }
    // Both bounds are shifted into window coordinates: with windowStart 172, the example above
    // takes characters 128..326 of the formatted text.
    val windowText = formattedText.subSequence(start - windowStart, chunk - windowStart)
    // The callbacks are remember keys, so a caller that passes new lambda instances on each
    // recomposition rebuilds the links every time.
    val linkedText = remember(
        windowText,
        highlights,
        start,
        onAnnotation,
        onFootnote,
        onBibleReference,
    ) {
        val builder = AnnotatedString.Builder(windowText)
        windowText.getStringAnnotations("bible-reference", 0, windowText.length).forEach { range ->
            if (range.end > range.start) {
                builder.addLink(
                    LinkAnnotation.Clickable(
                        tag = "bible",
                        linkInteractionListener = LinkInteractionListener {
                            onBibleReference(range.item)
                        },
                    ),
                    range.start,
                    range.end,
                )
            }
        }
        windowText.getStringAnnotations("footnote", 0, windowText.length).forEach { range ->
            if (range.end > range.start) {
                builder.addLink(
                    LinkAnnotation.Clickable(
                        tag = "footnote",
                        linkInteractionListener = LinkInteractionListener {
                            onFootnote(range.item)
                        },
                    ),
                    range.start,
                    range.end,
                )
            }
        }
        // Footnote and Bible ranges are collected before any highlight is processed. Each
        // highlight with an annotation id then appends its own range, so later highlights avoid it
        // too.
        val reservedLinks = windowText.getStringAnnotations(0, windowText.length)
            .filter { it.tag == "footnote" || it.tag == "bible-reference" }
            .map { it.start to it.end }
            .toMutableList()
        highlights.forEach { highlight ->
            val highlightStart = (highlight.start - start).coerceIn(0, windowText.length)
            val highlightEnd = (highlight.end - start).coerceIn(0, windowText.length)
            if (highlightEnd > highlightStart) {
                builder.addStyle(
                    SpanStyle(background = readerHighlightColor(highlight.color)),
                    highlightStart,
                    highlightEnd,
                )
                highlight.annotationId?.let { annotationId ->
                    // Annotation links skip ranges already taken by footnote, bible or earlier annotation links.
                    var cursor = highlightStart
                    // Reserved ranges are walked in start order. Each gap before a reserved range
                    // becomes an annotation link, and the cursor then jumps past that range. With
                    // highlight 10..40 and reserved 15..20 and 30..35, links cover 10..15 and
                    // 20..30, and the tail 35..40 is added after the loop.
                    reservedLinks
                        .sortedBy { it.first }
                        .forEach { (footnoteStart, footnoteEnd) ->
                            if (footnoteEnd > cursor && footnoteStart < highlightEnd) {
                                if (footnoteStart > cursor) {
                                    builder.addLink(
                                        LinkAnnotation.Clickable(
                                            tag = "annotation:$annotationId",
                                            linkInteractionListener = LinkInteractionListener {
                                                onAnnotation(annotationId)
                                            },
                                        ),
                                        cursor,
                                        minOf(footnoteStart, highlightEnd),
                                    )
                                }
                                // maxOf keeps the cursor from moving back when a reserved range
                                // ends inside one already passed.
                                cursor = maxOf(cursor, footnoteEnd)
                            }
                        }
                    if (cursor < highlightEnd) {
                        builder.addLink(
                            LinkAnnotation.Clickable(
                                tag = "annotation:$annotationId",
                                linkInteractionListener = LinkInteractionListener {
                                    onAnnotation(annotationId)
                                },
                            ),
                            cursor,
                            highlightEnd,
                        )
                    }
                    // The whole highlight range is reserved, including the parts already covered
                    // by footnote or Bible links.
                    reservedLinks += highlightStart to highlightEnd
                }
            }
        }
        builder.toAnnotatedString()
    }
    val displayText = remember(linkedText, selectionRow, start) {
        readerSelectionText(linkedText, selectionRow, start)
    }
    val wideTable = paragraph.block == ReaderBlock.TABLE
    // Таблица не переносится по ширине экрана и прокручивается по горизонтали; для прозы перенос оставлен.
    val measuredModifier = if (wideTable) {
        modifier.horizontalScroll(rememberScrollState())
    } else {
        modifier
    }
    Text(
        text = displayText,
        modifier = measuredModifier,
        style = readerParagraphStyle(paragraph = paragraph, base = style),
        softWrap = !wideTable,
        onTextLayout = onTextLayout,
    )
}

/**
 * Slices a paragraph and its spans to start..end, carrying every other field through copy. Span
 * positions come from summing span text lengths, so the spans are taken to cover the paragraph
 * text in order. Requires 0 <= start <= end <= text length, or substring throws.
 */
internal fun readerParagraphWindow(
    paragraph: ReaderParagraph,
    start: Int,
    end: Int,
): ReaderParagraph {
    val windowSpans = mutableListOf<ReaderSpan>()
    var offset = 0
    paragraph.spans.forEach { span ->
        val spanEnd = offset + span.text.length
        val intersectionStart = maxOf(start, offset)
        val intersectionEnd = minOf(end, spanEnd)
        // Spans outside the window are dropped, and spans that cross an edge are cut. With spans
        // "ab", "cde", "f" and window 1..4, the result holds "b" and "cd", and "f" at 5..6 is left
        // out.
        if (intersectionEnd > intersectionStart) {
            windowSpans += span.copy(
                text = span.text.substring(intersectionStart - offset, intersectionEnd - offset),
            )
        }
        offset = spanEnd
    }
    return paragraph.copy(
        text = paragraph.text.substring(start, end),
        spans = windowSpans,
    )
}
