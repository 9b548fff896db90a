/*
 * Immutable bundle for one media topic: its article, works, related topics and optional
 * block-based sections.
 */
package ru.dorvolia.android.data.media

import ru.dorvolia.android.data.content.ContentBlock

/**
 * Only the first five parameters are required; later ones default to empty lists or null.
 */
data class MediaTopicDetail(
    val topic: MediaTopic,
    val articleTitle: String?,
    val article: String?,
    val works: List<MediaCatalogCard>,
    val related: List<MediaTopic>,
    val summaryBlocks: List<ContentBlock> = emptyList(),
    val articleBlocks: List<ContentBlock> = emptyList(),
    val quoteSections: List<MediaTopicQuoteSection> = emptyList(),
    val bibleTitle: String? = null,
    val bibleCitation: String? = null,
    val bibleBlocks: List<ContentBlock> = emptyList(),
    val video: MediaTopicVideo? = null,
    val worksTitle: String? = null,
    val relatedTitle: String? = null,
)
