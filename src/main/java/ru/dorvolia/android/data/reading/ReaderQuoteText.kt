package ru.dorvolia.android.data.reading

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Lays a book out in one offset space: each chapter title (paragraph -1), then each non-image
 * paragraph, with one separator position after every block. For example, title "Ab" and paragraph
 * "Cde" sit at offsets 0 and 3, and sourceLength is 6.
 */
class ReaderQuoteText(book: ReaderBook) {
    private data class Block(
        val segment: String,
        val paragraph: Int,
        val text: String,
        val offset: Int,
    )

    private val blocks: List<Block>
    private val byAnchor: Map<Pair<String, Int>, Block>
    private val chapterEnds: Map<String, Int>
    val sourceLength: Int

    init {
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
        sourceLength = blocks.lastOrNull()?.let { it.offset + it.text.length } ?: 0
        chapterEnds = blocks.groupBy { it.segment }.mapValues { (_, chapterBlocks) ->
            chapterBlocks.last().let { it.offset + it.text.length }
        }
    }

    /**
     * An unknown segment falls back to the end of the whole text.
     */
    fun chapterEnd(segment: String): Int = chapterEnds[segment] ?: sourceLength

    fun ranges(from: Int, to: Int): List<ReaderTextRange> = buildList {
        for (blockIndex in blockAt(from) until blocks.size) {
            val block = blocks[blockIndex]
            if (block.offset >= to) break
            // Offsets on a separator fall outside every block and add no range.
            val start = (from - block.offset).coerceIn(0, block.text.length)
            val end = (to - block.offset).coerceIn(start, block.text.length)
            if (end > start) {
                add(ReaderTextRange(block.segment, block.paragraph, start, end))
            }
        }
    }

    fun offset(anchor: ReaderQuoteAnchor): Int? {
        val block = byAnchor[anchor.segmentId to anchor.paragraphIndex]
            ?.takeIf { anchor.characterOffset in 0..it.text.length }
        return block?.let { it.offset + anchor.characterOffset }
    }

    private fun blockAt(offset: Int): Int {
        var low = 0
        var high = blocks.lastIndex
        while (low < high) {
            // Rounds up so that low = middle always advances. This finds the last block starting
            // at or before offset, or 0 if the offset precedes every block.
            val middle = (low + high + 1) / 2
            if (blocks[middle].offset <= offset) low = middle else high = middle - 1
        }
        return low
    }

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
            // The newline fills the separator position, so the result length equals end - start.
            // The last block gets none.
            if (start <= blockEndOffset && blockEndOffset < end && blockEndOffset < sourceLength) {
                result.append('\n')
            }
        }
        return result.toString()
    }

    // Drops a leading low surrogate so the context never starts mid-pair.
    fun before(offset: Int): String {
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
        // Only the text is normalised, so the pattern must already use single spaces (and
        // lowercase with foldCase) to match.
        if (pattern.isEmpty()) return
        val failure = IntArray(pattern.length)
        for (index in 1 until pattern.length) {
            var match = failure[index - 1]
            while (match > 0 && pattern[index] != pattern[match]) match = failure[match - 1]
            if (pattern[index] == pattern[match]) match += 1
            failure[index] = match
        }
        // A ring of the source offsets of the last pattern.length fed characters, so the match
        // start survives skipped whitespace.
        val starts = IntArray(pattern.length)
        var length = 0
        var state = 0
        var previousWhitespace = false
        fun feed(character: Char, offset: Int) {
            val isWhitespace = character.isWhitespace()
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
                accept(starts[(length - pattern.length) % pattern.length], offset + 1)
                // Resuming from the border also reports overlapping matches.
                state = failure[state - 1]
            }
        }
        for (block in blocks) {
            currentCoroutineContext().ensureActive()
            block.text.forEachIndexed { characterIndex, character ->
                if (characterIndex % 4096 == 0) currentCoroutineContext().ensureActive()
                feed(character, block.offset + characterIndex)
            }
            // Feeding the separator as whitespace lets a match cross block boundaries as a single
            // space.
            feed('\n', block.offset + block.text.length)
        }
    }
}
