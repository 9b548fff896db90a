package ru.dorvolia.android.data.reading

import java.net.URI

internal data class ReaderAnnotation(
    val id: String,
    val kind: ReaderAnnotationKind,
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val chapter: String,
    val position: ReaderProgress,
    val text: String,
    val createdAt: Long,
    val coverUrl: String?,
    val quoteSelector: ReaderQuoteSelector? = null,
    val colorKey: String? = null,
    val note: String = "",
    val bookFraction: Float? = null,
    val modifiedAt: Long = createdAt,
    val pageNumber: Int? = null,
    val pageCount: Int? = null,
) {
    /**
     * Quotes with a selector use its identity. Otherwise the key is status, href (or bookId) and
     * page (or 0), e.g. bookId 42 with no href or page gives "bookmark:<status>:42:0".
     */
    val identity get() = quoteSelector?.identity ?: if (kind == ReaderAnnotationKind.BOOKMARK) "bookmark:${position.status}:${position.href ?: bookId.toString()}:${position.page ?: 0}" else "progress:${position.status}:${position.href ?: bookId.toString()}:${position.page ?: 0}"
}

internal val READER_HIGHLIGHT_COLORS = setOf("yellow", "green", "blue", "pink", "purple")

/**
 * Accepts only root-relative paths or http/https URIs with a host and no user info; unparseable
 * input yields null.
 */
internal fun readerPublicCover(raw: String?): String? =
    raw?.takeIf { it.length <= 8192 }?.takeIf {
        (it.startsWith('/') && !it.startsWith("//")) || runCatching {
            val uri = URI(it)
            uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)
    }
