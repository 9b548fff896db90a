/*
 * Searches a ReaderQuoteText for a query and returns one page of hits with surrounding snippets.
 * The query is cut to 256 characters, normalized and lowercased, and source.matches then passes
 * each match to a callback that counts it and builds hits for the requested page.
 */
package ru.dorvolia.android.data.reading

suspend fun searchReaderText(
    source: ReaderQuoteText,
    query: String,
    page: Int = 0,
): ReaderSearchResult {
    val needle = normalizeReaderQuote(query.take(256)).map { it.lowercaseChar() }.joinToString("")
    if (needle.isEmpty()) return ReaderSearchResult(query)
    val hits = mutableListOf<ReaderSearchHit>()
    var total = 0
    // Page 2 collects matches 200 to 299, and a negative page is read as page 0.
    val first = page.coerceAtLeast(0).toLong() * 100
    // Every match is counted; only the requested page of 100 hits is collected.
    source.matches(needle, true) { startOffset, end ->
        if (total >= first && total < first + 100) {
            val before = (startOffset - 60).coerceAtLeast(0)
            val after = (end + 60).coerceAtMost(source.sourceLength)
            hits += ReaderSearchHit(
                index = total,
                start = source.anchor(startOffset),
                end = source.anchor(end),
                snippet = source.slice(before, after),
                matchStart = startOffset - before,
                matchEnd = end - before,
                ranges = source.ranges(startOffset, end),
            )
        }
        total++
    }
    return ReaderSearchResult(query, hits, total, page)
}
