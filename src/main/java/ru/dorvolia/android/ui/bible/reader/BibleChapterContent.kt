package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Verse text and its start offsets in the chapter joined into one paragraph. Each pair is
 * (verse number, offset where the verse begins, its number included).
 */
fun JoinedBibleText.offsetOf(verse: Int): Int? = offsets.lastOrNull { it.first <= verse }?.second

/** The verse whose part of the joined text holds the character at [offset]. */
fun JoinedBibleText.verseAt(offset: Int): Int? = offsets.lastOrNull { it.second <= offset }?.first

private fun bibleSlavonicShown(state: BibleReaderState) =
    state.mainModule == null && state.preferences.edition == BibleEdition.SLAVONIC

/**
 * The shown verses as one paragraph: optional muted numbers, the linked passage highlighted, and a
 * tap on a verse reporting its number.
 */
internal fun joinedBibleText(state: BibleReaderState, muted: Color, onVerse: (Int) -> Unit): JoinedBibleText {
    val offsets = mutableListOf<Pair<Int, Int>>()
    val slavonic = bibleSlavonicShown(state)
    val annotated = buildAnnotatedString {
        state.verses.forEachIndexed { index, verse ->
            if (index > 0) append(' ')
            offsets += verse.number to length
            withLink(LinkAnnotation.Clickable("verse:${verse.number}") { onVerse(verse.number) }) {
                if (state.preferences.showNumbers) {
                    withStyle(SpanStyle(color = muted, fontSize = 0.7.em, fontFamily = FontFamily.SansSerif)) {
                        append("${verse.number}\u00A0")
                    }
                }
                val start = length
                val highlight = if (state.isHighlighted(verse.number)) SpanStyle(background = DorvoliaColors.gold.copy(alpha = 0.22f)) else SpanStyle()
                withStyle(highlight) { append(verse.text) }
                if (slavonic) slavonicFallback(verse.text, start)
            }
        }
    }
    return JoinedBibleText(annotated, offsets)
}

/**
 * The chapter body after the header item: the joined paragraph as one item, or one item per verse
 * (headings, number, text, bookmark colours and, with expandAll, the module materials of that verse).
 */
internal fun LazyListScope.bibleChapterContent(
    state: BibleReaderState,
    style: TextStyle,
    joined: JoinedBibleText,
    onLayout: (TextLayoutResult) -> Unit,
    onVerse: (Int) -> Unit,
    highlightCounts: Map<Int, Int>,
    highlightColors: Map<Int, List<String>>,
    materials: Map<Int, List<BibleModuleText>>,
    moduleStyle: TextStyle,
    onReference: (String) -> Unit,
) {
    if (state.preferences.joinVerses && !state.preferences.expandAll) {
        item("joined") {
            Text(joined.annotated, style = style, onTextLayout = onLayout)
        }
        return
    }
    val slavonic = bibleSlavonicShown(state)
    state.verses.forEach { verse ->
        item("verse:${verse.number}") {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                verse.headings.forEach { heading ->
                    Text(heading, Modifier.padding(top = 10.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
                }
                val text = slavonicText(verse.text, slavonic)
                val highlighted = state.isHighlighted(verse.number)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (highlighted) DorvoliaColors.gold.copy(alpha = 0.22f) else Color.Transparent)
                        .clickable { onVerse(verse.number) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (state.preferences.showNumbers) {
                        Text("${verse.number}", style = style.copy(fontSize = style.fontSize * 0.7f, fontWeight = FontWeight.SemiBold), color = DorvoliaColors.muted)
                    }
                    Text(text, Modifier.weight(1f), style = style)
                    highlightColors[verse.number]?.let { colors ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            colors.distinct().forEach { key ->
                                Box(Modifier.padding(top = 6.dp).size(8.dp).background(bibleBookmarkColor(key), CircleShape))
                            }
                            val count = highlightCounts[verse.number] ?: 0
                            if (count > 1) Text("$count", style = MaterialTheme.typography.labelSmall, color = DorvoliaColors.muted)
                        }
                    }
                }
                materials[verse.number]?.forEach { material ->
                    Column(Modifier.padding(start = 16.dp, top = 6.dp)) {
                        Text(material.title, style = MaterialTheme.typography.labelLarge, color = DorvoliaColors.article)
                        SiteLinkText(material.text, style = moduleStyle, footnotes = material.footnotes)
                        material.href?.let { href ->
                            TextButton(onClick = { onReference(href) }, content = ComposableSingletonsBibleChapterContentKt.readPassageLabel)
                        }
                    }
                }
            }
        }
    }
}
