/*
 * Turns reader paragraphs into Compose styled text. readerFormattedText cuts a paragraph's spans
 * down to a character window and styles each piece. readerParagraphStyle adjusts a base text style
 * for each block kind. readerMarkedHeading lays highlight backgrounds and clickable annotation
 * links over a slice of text. readerHighlightColor supplies the translucent backgrounds used for
 * marks and search hits.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.reading.ReaderBlock
import ru.dorvolia.android.data.reading.ReaderParagraph
import ru.dorvolia.android.data.reading.ReaderSpan

/**
 * start and end are offsets counted across the spans' texts in order, and only characters inside
 * [start, end) are appended, each with its own span's style.
 */
internal fun readerFormattedText(
    paragraph: ReaderParagraph,
    start: Int = 0,
    end: Int = paragraph.text.length
): AnnotatedString = buildAnnotatedString {
    var offset = 0
    paragraph.spans.forEach { span ->
        val shownStart = maxOf(start, offset)
        val shownEnd = minOf(end, offset + span.text.length)
        // Spans wholly outside the window give an empty or negative range and are skipped, but
        // offset still advances past them.
        if (shownEnd > shownStart) {
            val baseline = when (span.script) {
                "sub" -> BaselineShift.Subscript
                "super" -> BaselineShift.Superscript
                else -> null
            }
            val decoration = listOfNotNull(
                TextDecoration.Underline.takeIf { span.underline },
                TextDecoration.LineThrough.takeIf { span.strike }
            )
            // Subscript and superscript text shrinks to 0.8em while other spans keep the inherited
            // size; unset flags leave their attribute null, so the surrounding paragraph style
            // applies.
            withStyle(
                SpanStyle(
                    fontWeight = if (span.bold) FontWeight.Bold else null,
                    fontStyle = if (span.italic) FontStyle.Italic else null,
                    fontFamily = FontFamily.Monospace.takeIf { span.code },
                    fontSize = if (baseline == null) TextUnit.Unspecified else 0.8.em,
                    baselineShift = baseline,
                    textDecoration = decoration.takeIf { it.isNotEmpty() }?.let(TextDecoration::combine)
                )
            ) { append(span.text.substring(shownStart - offset, shownEnd - offset)) }
        }
        offset += span.text.length
    }
}

/**
 * Every block kind except NORMAL is a copy of base, so any attribute a branch does not set carries
 * over unchanged.
 */
internal fun readerParagraphStyle(paragraph: ReaderParagraph, base: TextStyle): TextStyle =
    when (paragraph.block) {
        ReaderBlock.EPIGRAPH -> base.copy(
            textAlign = TextAlign.Start,
            fontStyle = FontStyle.Italic,
            textIndent = TextIndent(firstLine = 20.sp, restLine = 20.sp)
        )

        ReaderBlock.POEM -> base.copy(
            textAlign = TextAlign.Start,
            textIndent = TextIndent(firstLine = 12.sp, restLine = 12.sp)
        )

        ReaderBlock.CITE -> base.copy(textIndent = TextIndent(firstLine = 16.sp, restLine = 16.sp))
        ReaderBlock.AUTHOR -> base.copy(textAlign = TextAlign.End, fontStyle = FontStyle.Italic)
        ReaderBlock.SUBTITLE -> base.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Start)
        ReaderBlock.TABLE -> base.copy(fontFamily = FontFamily.Monospace, textAlign = TextAlign.Start)
        ReaderBlock.NORMAL -> base
    }

/**
 * Mark offsets refer to the full text, so each is shifted by from and clamped into the appended
 * slice; trailing newlines are trimmed, so length can be shorter than to - from.
 */
internal fun readerMarkedHeading(
    text: String,
    from: Int,
    to: Int,
    marks: List<ReaderTextHighlight>,
    onAnnotation: (String) -> Unit
): AnnotatedString = buildAnnotatedString {
    append(text.substring(from, to).trimEnd('\n'))
    val annotatedRanges = mutableListOf<Pair<Int, Int>>()
    marks.forEach { mark ->
        val start = (mark.start - from).coerceIn(0, length)
        val end = (mark.end - from).coerceIn(start, length)
        // A mark lying entirely outside the slice clamps to an empty range and adds nothing.
        if (end <= start) return@forEach
        addStyle(SpanStyle(background = readerHighlightColor(mark.color)), start, end)
        mark.annotationId?.let { id ->
            // Link only the parts not already covered by an earlier annotation.
            var cursor = start
            // Walks earlier linked ranges in order of start and links only the gaps. Example: with
            // an earlier range 2..5, a new mark 0..8 links 0..2, moves the cursor to 5, and then
            // links 5..8.
            annotatedRanges.sortedBy { it.first }.forEach { (annotatedStart, annotatedEnd) ->
                if (annotatedEnd <= cursor || annotatedStart >= end) return@forEach
                if (annotatedStart > cursor) addLink(
                    LinkAnnotation.Clickable("annotation:$id", linkInteractionListener = { onAnnotation(id) }),
                    cursor,
                    minOf(annotatedStart, end)
                )
                cursor = maxOf(cursor, annotatedEnd)
            }
            if (cursor < end) addLink(LinkAnnotation.Clickable("annotation:$id", linkInteractionListener = { onAnnotation(id) }), cursor, end)
            // Records the whole mark range, including parts that were already linked, so later
            // marks skip all of it.
            annotatedRanges += start to end
        }
    }
}

/**
 * Unknown keys, "search" among them, fall back to the default colour; search uses alpha 0.55 and
 * every other key uses 0.32.
 */
internal fun readerHighlightColor(key: String): Color = when (key) {
    "green" -> Color(0xFF7FCB99)
    "purple" -> Color(0xFFB99DE3)
    "blue" -> Color(0xFF75B7ED)
    "pink" -> Color(0xFFEA91AF)
    else -> Color(0xFFFFDF62)
}.copy(alpha = if (key == "search") 0.55f else 0.32f)
