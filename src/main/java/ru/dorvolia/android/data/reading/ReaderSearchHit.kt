/*
 * One search match: its running index, anchors, a context snippet with snippet-relative match
 * offsets, and ranges.
 */
package ru.dorvolia.android.data.reading

data class ReaderSearchHit(
    val index: Int,
    val start: ReaderQuoteAnchor,
    val end: ReaderQuoteAnchor,
    val snippet: String,
    val matchStart: Int,
    val matchEnd: Int,
    val ranges: List<ReaderTextRange>,
)
