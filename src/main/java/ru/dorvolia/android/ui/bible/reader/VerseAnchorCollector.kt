package ru.dorvolia.android.ui.bible.reader

import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector для привязки scroll-position к номеру стиха; номер стиха
 * передаётся в [downstream]. Вход — `(isScrolling, (firstVisibleIndex, scrollOffset))`.
 * Для joined-глав без Expand `scrollOffset` берётся в координатах одного
 * длинного LazyColumn-item'а; mapping scrollOffset→стих строится по
 * offsets объединённого текста. Иначе `firstVisibleIndex - 1` — индекс
 * стиха в списке.
 */
internal class VerseAnchorCollector(
    private val downstream: FlowCollector<Int>,
    private val state: BibleReaderState,
    private val layout: TextLayoutResult?,
    private val textInsetPx: Float,
    private val joined: JoinedBibleText,
) : FlowCollector<Pair<Boolean, Pair<Int, Int>>> {
    override suspend fun emit(value: Pair<Boolean, Pair<Int, Int>>) {
        val (firstIdx, scrollOffset) = value.second
        val s = state
        val pos = layout
        // In the else branch, firstIdx 5 maps to verse index 4 and 0 is clamped to 0. An empty
        // verse list gives location.verse.
        val currentVerse = when {
            // Index 1 is the single joined text item. Until the layout is ready, this case falls
            // through to the else branch.
            s.preferences.joinVerses && !s.preferences.expandAll && firstIdx == 1 && pos != null -> {
                // Joined без Expand: scrollOffset переводим в координаты текста
                // (минус textInsetPx), по layout находим верхнюю видимую линию
                // и стих, с которого она начинается.
                val textAlignedOffset = (scrollOffset.toFloat() - textInsetPx).coerceAtLeast(0f)
                // For example, scrollOffset 120 with textInsetPx 16 gives 104. Offsets inside the
                // inset clamp to 0, which is the first line.
                val topLine = pos.getLineForVerticalPosition(textAlignedOffset)
                val topBibleOffset = pos.getLineStart(topLine)
                // Takes the last verse ending at or before the top line's start. If there is none,
                // location.verse is kept.
                joined.offsets
                    .lastOrNull { (_, end) -> end <= topBibleOffset }
                    ?.first ?: s.location.verse
            }
            s.preferences.joinVerses && !s.preferences.expandAll && firstIdx > 1 -> {
                // Joined без Expand: текст главы уже прокручен целиком.
                // Возвращаем последний стих главы.
                s.verses.lastOrNull()?.number ?: s.location.verse
            }
            else -> s.verses
                .getOrNull((firstIdx - 1).coerceIn(0, s.verses.lastIndex.coerceAtLeast(0)))
                ?.number ?: s.location.verse
        }
        downstream.emit(currentVerse)
    }

}
