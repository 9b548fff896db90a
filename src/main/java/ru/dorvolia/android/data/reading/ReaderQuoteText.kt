/*
 * Lays a book out in one global offset space, where each chapter title and each non-image
 * paragraph is a block followed by one virtual separator position. Anchors convert to and from
 * global offsets, and slice, before and after read text across block boundaries.
 * resolveReaderQuote first checks that a selector's stored anchors still hold the same normalized
 * text with full context. Otherwise it runs matches over the whitespace-collapsed text and ranks
 * the hits by context overlap and nearness. resolveReaderAnnotationPosition turns the resolved
 * start anchor into a reading position.
 */
package ru.dorvolia.android.data.reading

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReaderQuoteText(book: ReaderBook) {
    /**
     * Title blocks use paragraph -1. offset is the global position of the block's first character.
     */
    private data class Block(
        val segment: String,
        val paragraph: Int,
        val text: String,
        val offset: Int,
    )

    /**
     * Built in chapter order with rising offsets, which the binary search in blockAt depends on.
     */
    private val blocks: List<Block>
    /**
     * Keyed by chapter id and paragraph index. If keys repeat, associateBy keeps the later block.
     */
    private val byAnchor: Map<Pair<String, Int>, Block>
    private val chapterEnds: Map<String, Int>
    val sourceLength: Int

    init {
        // Each block reserves one extra position after its text. A title "Ab" followed by a
        // paragraph "cd" gets offsets 0 and 3.
        var offset = 0
        blocks = book.chapters.flatMap { chapter ->
            buildList {
                add(Block(chapter.id, -1, chapter.title, offset))
                offset += chapter.title.length + 1
                chapter.paragraphs.forEachIndexed { index, paragraph ->
                    if (paragraph.imagePath == null) {
                        add(Block(chapter.id, index, paragraph.text, offset))
                        offset += paragraph.text.length + 1
                    }
                }
            }
        }
        byAnchor = blocks.associateBy { it.segment to it.paragraph }
        // Excludes the last block's separator, so the example above has length 3 + 2 = 5.
        sourceLength = blocks.lastOrNull()?.let { it.offset + it.text.length } ?: 0
        // Each chapter maps to the end of its last block, and chapterEnd falls back to
        // sourceLength for unknown ids.
        chapterEnds = blocks.groupBy { it.segment }.mapValues { (_, chapterBlocks) ->
            chapterBlocks.last().let { it.offset + it.text.length }
        }
    }

    fun chapterEnd(segment: String): Int = chapterEnds[segment] ?: sourceLength

    /**
     * Splits [from, to) into block-local ranges, leaving out separators and empty pieces. In the
     * example, 1 to 5 gives (title, 1..2) and (paragraph 0, 0..2).
     */
    fun ranges(from: Int, to: Int): List<ReaderTextRange> = buildList {
        for (blockIndex in blockAt(from) until blocks.size) {
            val block = blocks[blockIndex]
            if (block.offset >= to) break
            val start = (from - block.offset).coerceIn(0, block.text.length)
            val end = (to - block.offset).coerceIn(start, block.text.length)
            if (end > start) {
                add(ReaderTextRange(block.segment, block.paragraph, start, end))
            }
        }
    }

    /**
     * Returns null when no block matches or the character offset falls outside 0..text length. An
     * offset equal to the length is accepted and gives the block's end.
     */
    fun offset(anchor: ReaderQuoteAnchor): Int? {
        val block = byAnchor[anchor.segmentId to anchor.paragraphIndex]
            ?.takeIf { anchor.characterOffset in 0..it.text.length }
        return block?.let { it.offset + anchor.characterOffset }
    }

    /**
     * Finds the last block whose offset is at or before the given offset; anything before the
     * first block yields 0. Rounding middle upward keeps the loop moving when low becomes middle.
     * With offsets [0,3], offset 2 gives 0 and offset 3 gives 1.
     */
    private fun blockAt(offset: Int): Int {
        var low = 0
        var high = blocks.lastIndex
        while (low < high) {
            val middle = (low + high + 1) / 2
            if (blocks[middle].offset <= offset) low = middle else high = middle - 1
        }
        return low
    }

    /**
     * A separator position maps to the end of the block before it, so offset 2 in the example
     * becomes (title, 2).
     */
    fun anchor(offset: Int): ReaderQuoteAnchor {
        val block = blocks[blockAt(offset)]
        return ReaderQuoteAnchor(
            block.segment,
            block.paragraph,
            (offset - block.offset).coerceIn(0, block.text.length),
        )
    }

    fun slice(
        from: Int,
        to: Int,
    ): String {
        val result = StringBuilder()
        // Clamping to [0, sourceLength] with end never below start makes reversed or out-of-range
        // requests return an empty string.
        val start = from.coerceIn(0, sourceLength)
        val end = to.coerceIn(start, sourceLength)
        if (start == end) return result.toString()
        for (blockIndex in blockAt(start) until blocks.size) {
            val block = blocks[blockIndex]
            if (block.offset >= end) break
            val blockStart = (start - block.offset).coerceIn(0, block.text.length)
            val blockEnd = (end - block.offset).coerceIn(blockStart, block.text.length)
            result.append(block.text, blockStart, blockEnd)
            val blockEndOffset = block.offset + block.text.length
            // A newline stands for a separator only when that separator lies inside the slice and
            // before the end of the text, so slice(0, 5) in the example is "Ab\ncd".
            if (start <= blockEndOffset && blockEndOffset < end && blockEndOffset < sourceLength) {
                result.append('\n')
            }
        }
        return result.toString()
    }

    // Drops a leading low surrogate so the context never starts mid-pair.
    fun before(offset: Int): String {
        // Up to 64 characters ending at offset, and fewer near the start of the book. Separator
        // newlines count toward the 64.
        val context = slice(offset - ReaderQuoteSelector.CONTEXT_LENGTH, offset)
        return if (context.firstOrNull()?.isLowSurrogate() == true) {
            context.drop(1)
        } else {
            context
        }
    }

    // Drops a trailing high surrogate so the context never ends mid-pair.
    fun after(offset: Int): String {
        val context = slice(offset, offset + ReaderQuoteSelector.CONTEXT_LENGTH)
        return if (context.lastOrNull()?.isHighSurrogate() == true) {
            context.dropLast(1)
        } else {
            context
        }
    }

    // Knuth-Morris-Pratt search over all blocks, collapsing whitespace runs into a single space.
    suspend fun matches(
        pattern: String,
        foldCase: Boolean = false,
        accept: (from: Int, to: Int) -> Unit,
    ) {
        if (pattern.isEmpty()) return
        // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
        // suffix. For example, "abab" gives [0,0,1,2].
        val failure = IntArray(pattern.length)
        for (index in 1 until pattern.length) {
            var match = failure[index - 1]
            while (match > 0 && pattern[index] != pattern[match]) match = failure[match - 1]
            if (pattern[index] == pattern[match]) match += 1
            failure[index] = match
        }
        // A ring of the source offsets of the last pattern.length characters fed in. It recovers
        // where a match starts even when collapsed whitespace makes the source span longer than
        // the pattern.
        val starts = IntArray(pattern.length)
        var length = 0
        var state = 0
        var previousWhitespace = false
        fun feed(character: Char, offset: Int) {
            val isWhitespace = character.isWhitespace()
            // Only the first whitespace in a run is fed. previousWhitespace carries over between
            // blocks, so a separator after a block that ends in a space is skipped. foldCase
            // lowercases only the text, and the pattern is compared as given.
            if (isWhitespace && previousWhitespace) return
            previousWhitespace = isWhitespace
            val value = when {
                isWhitespace -> ' '
                foldCase -> character.lowercaseChar()
                else -> character
            }
            starts[length % pattern.length] = offset
            length += 1
            while (state > 0 && value != pattern[state]) state = failure[state - 1]
            if (value == pattern[state]) state += 1
            if (state == pattern.length) {
                // Reports [source offset of the first matched character, one past the last).
                // Falling back through failure then lets overlapping matches be reported as well.
                accept(starts[(length - pattern.length) % pattern.length], offset + 1)
                state = failure[state - 1]
            }
        }
        for (block in blocks) {
            // Cancellation is checked at each block and every 4096 characters, so a long search on
            // a big book can stop.
            currentCoroutineContext().ensureActive()
            block.text.forEachIndexed { characterIndex, character ->
                if (characterIndex % 4096 == 0) currentCoroutineContext().ensureActive()
                feed(character, block.offset + characterIndex)
            }
            // Feeding the separator as whitespace lets a quote that spans paragraphs match with a
            // single space at the boundary.
            feed('\n', block.offset + block.text.length)
        }
    }
}

/**
 * Drops leading and trailing whitespace and turns each inner run into one space, so "  a \n b "
 * becomes "a b".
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

/**
 * Builds a selector from anchors picked in the book. The exact argument must equal the anchored
 * slice once all whitespace is ignored. The slice itself, with its own whitespace and newlines, is
 * what gets stored. Anchors that don't resolve, and empty or reversed ranges, fail with
 * IllegalArgumentException.
 */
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
    require(first < last && resolved.filterNot { it.isWhitespace() } == exact.filterNot { it.isWhitespace() })
    return ReaderQuoteSelector(
        start = start,
        end = end,
        exact = resolved,
        prefix = text.before(first),
        suffix = text.after(last),
    )
}

/**
 * Counts the stored prefix characters that agree with the normalized current text, going backward
 * from start. Adds the stored suffix characters that agree going forward from end. A stored prefix
 * "the cat" against an actual "a cat" scores 4.
 */
private fun ReaderQuoteText.contextScore(
    prefix: String,
    suffix: String,
    start: Int,
    end: Int,
): Int {
    val actualPrefix = normalizeReaderQuote(before(start))
    val actualSuffix = normalizeReaderQuote(after(end))
    val prefixCount = (0 until minOf(prefix.length, actualPrefix.length))
        .takeWhile { prefix[prefix.lastIndex - it] == actualPrefix[actualPrefix.lastIndex - it] }
        .size
    val suffixCount = (0 until minOf(suffix.length, actualSuffix.length))
        .takeWhile { suffix[it] == actualSuffix[it] }
        .size
    return prefixCount + suffixCount
}

/**
 * Runs on Dispatchers.Default. Returns the selector unchanged when its anchors still hold, a copy
 * re-anchored to the best match, or null when nothing matches. source can be passed in to reuse
 * one ReaderQuoteText.
 */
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
    // The fast path needs every prefix and suffix character to agree. Any drift in the context
    // sends the lookup to the full search.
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
            // A starting score of -1 makes the first hit win, since any score is at least 0.
            var bestScore = -1
            var bestDistance = Long.MAX_VALUE
            source.matches(exact) { candidateStart, candidateEnd ->
                val score = source.contextScore(prefix, suffix, candidateStart, candidateEnd)
                val anchor = source.anchor(candidateStart)
                // Without a stored offset, rank by segment, then paragraph distance, then position in the paragraph.
                val distance = preferredStart
                    ?.let { kotlin.math.abs(candidateStart.toLong() - it) }
                    ?: ((if (anchor.segmentId == selector.start.segmentId) 0L else 1_000_000_000L) +
                        kotlin.math.abs(anchor.paragraphIndex.toLong() - selector.start.paragraphIndex) * 100_000L +
                        anchor.characterOffset)
                // A higher score always wins. On equal scores a later hit replaces the current
                // best only when it is strictly closer.
                if (score > bestScore || (score == bestScore && distance < bestDistance)) {
                    best = candidateStart to candidateEnd
                    bestScore = score
                    bestDistance = distance
                }
            }
            // The end anchor comes from one past the last matched character, so it marks the end
            // of the quote inside its block.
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
    // Each failure (no selector, no match, or the chapter gone) returns the stored position
    // unchanged.
    val selector = entry.quoteSelector ?: return entry.position
    val resolved = resolveReaderQuote(book, selector) ?: return entry.position
    val chapter = book.chapters.firstOrNull { it.id == resolved.start.segmentId }
        ?: return entry.position
    val paragraph = chapter.paragraphs.getOrNull(resolved.start.paragraphIndex)
    // A title anchor gives zero progress. Otherwise, offset 5 in a 20-character paragraph at index
    // 2 of 10 gives paragraphFraction 0.25 and chapterFraction 2.25 / 10 = 0.225. The divisor is
    // at least 1, so an empty paragraph doesn't divide by zero.
    val paragraphProgress = if (resolved.start.paragraphIndex < 0) 0f else
        resolved.start.characterOffset / (paragraph?.text?.length ?: 1).coerceAtLeast(1).toFloat()
    return entry.position.copy(
        contentVersion = book.version,
        segmentId = chapter.id,
        chapterIndex = chapter.index,
        totalChapters = book.chapters.size,
        chapterFraction = if (resolved.start.paragraphIndex >= 0) {
            (resolved.start.paragraphIndex + paragraphProgress) /
                chapter.paragraphs.size.coerceAtLeast(1).toFloat()
        } else 0f,
        paragraphIndex = resolved.start.paragraphIndex,
        paragraphFraction = paragraphProgress,
        paragraphFingerprint = if (resolved.start.paragraphIndex >= 0) paragraph?.fingerprint.orEmpty() else "",
        characterOffset = resolved.start.characterOffset,
    )
}
