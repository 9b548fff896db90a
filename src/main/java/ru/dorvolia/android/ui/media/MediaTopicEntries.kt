/*
 * Flattens a topic detail into an ordered list of keyed rows and derives jump anchors from it.
 * mediaTopicEntries emits the summary, article, quote sections, Bible passage and video in that
 * fixed order. mediaTopicAnchors then maps each heading row to its index and appends anchors for
 * the works grid and related topics, which are laid out after those rows. Anchors are only valid
 * for the entry list and the column count that were passed in.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.data.media.MediaTopicDetail

fun mediaTopicEntries(detail: MediaTopicDetail, toggledQuotes: Set<Long> = emptySet()): List<MediaTopicEntry> {
    val rows = mutableListOf<MediaTopicEntry>()
    // Structured blocks take priority, each keyed "key:index"; only with no blocks does a
    // non-blank fallback string become a single row under the bare key, and otherwise nothing is
    // added.
    fun addText(key: String, blocks: List<ContentBlock>, fallback: String?, emphasized: Boolean = false) {
        if (blocks.isNotEmpty()) blocks.forEachIndexed { index, block -> rows.add(MediaTopicEntry(key = "$key:$index", block = block, summary = emphasized)) }
        else fallback?.takeIf { it.isNotBlank() }?.let { rows.add(MediaTopicEntry(key = key, text = it, summary = emphasized)) }
    }
    addText("topic-summary", detail.summaryBlocks, detail.topic.summary, true)
    // The heading is emitted only when blocks or non-blank text exist, so addText always adds at
    // least one row under it.
    if (detail.articleBlocks.isNotEmpty() || !detail.article.isNullOrBlank()) {
        rows.add(MediaTopicEntry("topic-article-heading", heading = detail.articleTitle ?: "О теме"))
        addText("topic-article", detail.articleBlocks, detail.article)
    }
    detail.quoteSections.forEach { section ->
        val prefix = "topic-quotes:${section.id}"
        rows.add(MediaTopicEntry("$prefix:heading", heading = section.subtitle ?: section.title))
        // expanded is index 0 XOR toggled: toggling quote 0 collapses it, while toggling quote 2
        // expands it.
        section.quotes.forEachIndexed { index, quote ->
            val key = "$prefix:${quote.id}"
            // The first quote starts expanded; toggling flips its default state
            val expanded = (index == 0) != (quote.id in toggledQuotes)
            // The title row is always present; the body and source rows appear only while
            // expanded.
            rows.add(MediaTopicEntry("$key:title", quote = quote, expanded = expanded))
            if (expanded) {
                addText(key, quote.blocks, quote.text)
                quote.link?.let { rows.add(MediaTopicEntry("$key:source", sourceHref = it)) }
            }
        }
    }
    if (detail.bibleBlocks.isNotEmpty() || !detail.bibleCitation.isNullOrBlank()) {
        rows.add(MediaTopicEntry("topic-bible-heading", heading = detail.bibleTitle ?: "Из Священного Писания"))
        addText("topic-bible", detail.bibleBlocks, detail.bibleCitation)
    }
    detail.video?.let { video ->
        rows.add(MediaTopicEntry("topic-video-heading", heading = video.title ?: "Видео"))
        addText("topic-video-description", video.blocks, video.description)
        rows.add(MediaTopicEntry("topic-video-open", videoId = video.id))
    }
    return rows
}

fun mediaTopicAnchors(
    entries: List<MediaTopicEntry>,
    detail: MediaTopicDetail,
    columns: Int,
): List<MediaTopicAnchor> {
    val result = mutableListOf<MediaTopicAnchor>()

    // Content section headings
    entries.forEachIndexed { index, entry ->
        entry.heading?.let { result.add(MediaTopicAnchor(it, index)) }
    }

    // Entry rows come first, so later anchors count from entries.size.
    var offset = entries.size

    // Works title, offset past the grid rows that follow it
    if (detail.works.isNotEmpty()) {
        result.add(MediaTopicAnchor(detail.worksTitle ?: "Материалы", offset))
        // Ceiling division: 7 works in 3 columns gives 3 rows, so related topics land at
        // entries.size + 4.
        val workRows = (detail.works.size + columns - 1) / columns
        offset += workRows + 1 // +1 for the title heading
    }

    // Related topics title
    if (detail.related.isNotEmpty()) {
        result.add(MediaTopicAnchor(detail.relatedTitle ?: "Связанные темы", offset))
    }

    return result
}
