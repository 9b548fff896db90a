package ru.dorvolia.android.data.reading

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collapses each whitespace run to one space and drops leading and trailing whitespace, e.g. "  a
 * \n b  " becomes "a b".
 */
internal fun normalizeReaderQuote(text: String): String = buildString {
    var pendingSpace = false
    for (character in text) {
        if (character.isWhitespace()) {
            pendingSpace = isNotEmpty()
        } else {
            if (pendingSpace) append(' ')
            append(character)
            pendingSpace = false
        }
    }
}

internal fun captureReaderQuote(
    book: ReaderBook,
    start: ReaderQuoteAnchor,
    end: ReaderQuoteAnchor,
    exact: String,
): ReaderQuoteSelector {
    val text = ReaderQuoteText(book)
    val first = requireNotNull(text.offset(start))
    val last = requireNotNull(text.offset(end))
    val resolved = text.slice(first, last)
    // Whitespace is ignored on both sides so a selection differing only in spacing still matches;
    // the stored exact text is the book's own slice.
    require(first < last && resolved.filterNot { it.isWhitespace() } == exact.filterNot { it.isWhitespace() })
    return ReaderQuoteSelector(
        start = start,
        end = end,
        exact = resolved,
        prefix = text.before(first),
        suffix = text.after(last),
    )
}

private fun ReaderQuoteText.contextScore(
    prefix: String,
    suffix: String,
    start: Int,
    end: Int,
): Int {
    val actualPrefix = normalizeReaderQuote(before(start))
    val actualSuffix = normalizeReaderQuote(after(end))
    // Prefix is compared backwards from the quote start, suffix forwards from its end; each
    // matching character scores one.
    val prefixCount = (0 until minOf(prefix.length, actualPrefix.length))
        .takeWhile { prefix[prefix.lastIndex - it] == actualPrefix[actualPrefix.lastIndex - it] }
        .size
    val suffixCount = (0 until minOf(suffix.length, actualSuffix.length))
        .takeWhile { suffix[it] == actualSuffix[it] }
        .size
    return prefixCount + suffixCount
}

internal suspend fun resolveReaderQuote(
    book: ReaderBook,
    selector: ReaderQuoteSelector,
    source: ReaderQuoteText = ReaderQuoteText(book),
): ReaderQuoteSelector? = withContext(Dispatchers.Default) {
    val exact = normalizeReaderQuote(selector.exact)
    val preferredStart = source.offset(selector.start)
    val preferredEnd = source.offset(selector.end)
    val prefix = normalizeReaderQuote(selector.prefix)
    val suffix = normalizeReaderQuote(selector.suffix)
    // Stored anchors are kept only if they still slice to the same text with the full context
    // matching; otherwise every occurrence is scored.
    val selected = preferredStart
        ?.takeIf { start ->
            preferredEnd != null &&
                start < preferredEnd &&
                normalizeReaderQuote(source.slice(start, preferredEnd)) == exact &&
                source.contextScore(prefix, suffix, start, preferredEnd) == prefix.length + suffix.length
        }
        ?.let { selector }
        ?: run {
            var best: Pair<Int, Int>? = null
            var bestScore = -1
            var bestDistance = Long.MAX_VALUE
            source.matches(exact) { candidateStart, candidateEnd ->
                val score = source.contextScore(prefix, suffix, candidateStart, candidateEnd)
                // Without a stored offset, a candidate in the same segment two paragraphs away at
                // offset 30 has distance 200_030.
                val anchor = source.anchor(candidateStart)
                // Without a stored offset, rank by segment, then paragraph distance, then position in the paragraph.
                val distance = preferredStart
                    ?.let { kotlin.math.abs(candidateStart.toLong() - it) }
                    ?: ((if (anchor.segmentId == selector.start.segmentId) 0L else 1_000_000_000L) +
                        kotlin.math.abs(anchor.paragraphIndex.toLong() - selector.start.paragraphIndex) * 100_000L +
                        anchor.characterOffset)
                // Higher score wins; equal scores go to the nearer candidate, then to the earlier
                // one.
                if (score > bestScore || (score == bestScore && distance < bestDistance)) {
                    best = candidateStart to candidateEnd
                    bestScore = score
                    bestDistance = distance
                }
            }
            best?.let { (start, end) ->
                selector.copy(start = source.anchor(start), end = source.anchor(end))
            }
        }
    selected
}

internal suspend fun resolveReaderAnnotationPosition(
    book: ReaderBook,
    entry: ReaderAnnotation,
): ReaderProgress {
    // Any failure to resolve returns the stored position unchanged.
    val selector = entry.quoteSelector ?: return entry.position
    val resolved = resolveReaderQuote(book, selector) ?: return entry.position
    val chapter = book.chapters.firstOrNull { it.id == resolved.start.segmentId }
        ?: return entry.position
    val paragraph = chapter.paragraphs.getOrNull(resolved.start.paragraphIndex)
    // Offset 50 in a 200-character paragraph 3 of 10 gives paragraphProgress 0.25 and
    // chapterProgress 0.325.
    val paragraphProgress = if (resolved.start.paragraphIndex < 0) 0f else
        resolved.start.characterOffset / (paragraph?.text?.length ?: 1).coerceAtLeast(1).toFloat()
    return entry.position.copy(
        version = book.version,
        chapterId = chapter.id,
        chapterIndex = chapter.index,
        chapterCount = book.chapters.size,
        chapterProgress = if (resolved.start.paragraphIndex >= 0) {
            (resolved.start.paragraphIndex + paragraphProgress) /
                chapter.paragraphs.size.coerceAtLeast(1).toFloat()
        } else 0f,
        paragraphIndex = resolved.start.paragraphIndex,
        paragraphProgress = paragraphProgress,
        paragraphFingerprint = if (resolved.start.paragraphIndex >= 0) paragraph?.fingerprint.orEmpty() else "",
        characterOffset = resolved.start.characterOffset,
    )
}
