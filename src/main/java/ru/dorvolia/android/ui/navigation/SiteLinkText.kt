/*
 * Renders a block of text in which web addresses, footnote ranges and Bible references become
 * tappable links. annotateSiteUrls marks address-like runs with a "url" string annotation and a
 * link style. SiteLinkText then adds footnote annotations and BibleReferences.annotate on top, and
 * turns every annotation of the three tags into a clickable link. Taps either go to the caller's
 * callbacks or set local state that shows a BibleReferencePopup or a FootnoteSheet, and the sheet
 * renders the footnote with this same composable.
 */
package ru.dorvolia.android.ui.navigation

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import kotlin.text.Regex
import kotlin.text.RegexOption
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.content.TextFootnote
import ru.dorvolia.android.ui.bible.BibleReferencePopup
import ru.dorvolia.android.ui.bible.BibleReferences
import ru.dorvolia.android.ui.notes.FootnoteSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

private val plainUrl = Regex("""https?://[^\s<>"']+|(?:www\.)?predanie\.ru/[^\s<>"']+""", RegexOption.IGNORE_CASE)

/**
 * Builds on a copy of the input, so its existing styles and annotations stay in place; each new
 * link gets a "url" annotation holding the full href and an underlined span in linkColor.
 */
fun annotateSiteUrls(text: AnnotatedString, linkColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder(text)
    for (match in plainUrl.findAll(text.text)) {
        // Trailing punctuation is usually part of the sentence, not of the URL.
        val value = match.value.trimEnd('.', ',', ';', '!', '?', ')', ']')
        val start = match.range.first
        // The end comes from the trimmed value, so "dorvolia.ru/a)." (15 chars) matched at 4
        // yields the range 4..17, without ")." at the end.
        val end = start + value.length
        // Skip ranges that already carry a link-like annotation.
        val occupied = listOf("url", "footnote", "bible-reference").any {
            text.getStringAnnotations(it, start, end).isNotEmpty()
        }
        if (value.isEmpty() || occupied) continue
        val href = if (value.startsWith("http", ignoreCase = true)) value else "https://$value"
        builder.addStringAnnotation("url", href, start, end)
        builder.addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), start, end)
    }
    return builder.toAnnotatedString()
}

@Composable
fun SiteLinkText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onPlainClick: (() -> Unit)? = null,
    onBibleReference: ((String) -> Unit)? = null,
    footnotes: List<TextFootnote> = emptyList(),
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val context = LocalContext.current
    val linkColor = DorvoliaColors.article
    // bibleReference has no keys, so an open popup survives a text change, while selectedFootnote
    // resets when text or footnotes change, because it refers to an entry of the old list.
    var bibleReference by remember { mutableStateOf<String?>(null) }
    var selectedFootnote by remember(text, footnotes) { mutableStateOf<TextFootnote?>(null) }
    // Order matters: URLs come first, then footnotes, then Bible references. Here annotateSiteUrls
    // sees plain text, so its occupied check finds nothing to skip.
    val annotated = remember(text, linkColor, footnotes) {
        val base = annotateSiteUrls(AnnotatedString(text), linkColor)
        buildAnnotatedString {
            append(base)
            footnotes.forEachIndexed { index, footnote ->
                val start = footnote.start
                val end = footnote.end
                // Ranges outside the text are dropped. For example, start 3 with end 3, or an end
                // past length, gets no annotation. The annotation item is the footnote's list
                // index as a string.
                if (start != null && end != null && start >= 0 && end > start && end <= length) {
                    addStringAnnotation("footnote", index.toString(), start, end)
                    addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), start, end)
                }
            }
        }.let { BibleReferences.annotate(it, linkColor) }
    }
    // context and onBibleReference are keys because the click lambdas capture them, so a new
    // callback instance rebuilds every link.
    val link = remember(annotated, footnotes, onBibleReference, context) {
        buildAnnotatedString {
            append(annotated)
            // Each annotation of these tags becomes a Clickable over the same range; zero-length
            // annotations are filtered out first.
            listOf("footnote", "bible-reference", "url").forEach { tag ->
            annotated.getStringAnnotations(tag, 0, annotated.length).filter { it.end > it.start }.forEach { annotation ->
                addLink(
                    LinkAnnotation.Clickable(tag) {
                        // A "url" that BibleReferences.fromReaderUrl resolves is treated as a
                        // Bible reference; any other address is passed to SiteLinks.open.
                        when (tag) {
                            "url" -> BibleReferences.fromReaderUrl(annotation.item)?.let { reference ->
                                onBibleReference?.invoke(reference) ?: run { bibleReference = reference }
                            } ?: SiteLinks.open(context, annotation.item)
                            "footnote" -> {
                                AppTelemetry.contentAction(AnalyticsContent.OTHER, AnalyticsAction.FOOTNOTE)
                                // The index is parsed back and looked up with getOrNull, so a
                                // non-numeric or out-of-range item yields null and no sheet opens.
                                selectedFootnote = annotation.item.toIntOrNull()?.let(footnotes::getOrNull)
                            }
                            "bible-reference" -> {
                                AppTelemetry.contentAction(AnalyticsContent.BIBLE, AnalyticsAction.BIBLE_REFERENCE)
                                onBibleReference?.invoke(annotation.item) ?: run { bibleReference = annotation.item }
                            }
                        }
                    },
                    annotation.start,
                    annotation.end,
                )
            }
            }
        }
    }
    Box(
        modifier = modifier.then(
            if (onPlainClick != null) Modifier.pointerInput(onPlainClick) {
                detectTapGestures { onPlainClick() }
            } else Modifier
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = link,
            style = style,
            overflow = overflow,
            maxLines = maxLines,
            onTextLayout = onTextLayout,
        )
    }
    bibleReference?.let { reference ->
        BibleReferencePopup(reference, onDismiss = { bibleReference = null })
    }
    selectedFootnote?.let { footnote ->
        FootnoteSheet(onDismiss = { selectedFootnote = null }) {
            // The nested call passes no footnotes, so the footnote text cannot open further
            // sheets. A Bible reference tapped inside closes the sheet first, then goes to the
            // outer callback or to this popup.
            SiteLinkText(
                text = footnote.text,
                style = style,
                onBibleReference = { reference ->
                    selectedFootnote = null
                    onBibleReference?.invoke(reference) ?: run { bibleReference = reference }
                },
            )
        }
    }
    // Footnotes lacking either bound cannot be placed in the text. They are shown as "Примечание"
    // buttons with their marker below the text, and tapping one sets the same selectedFootnote
    // state.
    val unplacedFootnotes = footnotes.filter { it.start == null || it.end == null }
    if (unplacedFootnotes.isNotEmpty()) FlowRow {
        unplacedFootnotes.forEach { footnote ->
            TextButton(onClick = { selectedFootnote = footnote }) {
                Text("Примечание ${footnote.marker}")
            }
        }
    }
}
