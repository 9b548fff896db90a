/*
 * Stores a reader annotation as a flat record of plain fields and converts it both ways with the
 * ReaderAnnotation domain type. from() splits the optional quote selector into five nullable
 * fields, stores the kind as its enum name and tags the record with an owner, "guest" by default.
 * annotation() reverses this: it rebuilds the selector and the enum and keeps the modification
 * time from falling behind the creation time.
 */
package ru.dorvolia.android.data.reading

data class ReaderAnnotationEntity(
    val id: String,
    val identity: String,
    val kind: String,
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val chapter: String,
    val text: String,
    val createdAt: Long,
    val coverUrl: String?,
    val position: ReaderProgress,
    val quoteStart: ReaderQuoteAnchor?,
    val quoteEnd: ReaderQuoteAnchor?,
    val quoteExact: String?,
    val quotePrefix: String?,
    val quoteSuffix: String?,
    val colorKey: String?,
    val note: String,
    val bookFraction: Float?,
    val modifiedAt: Long,
    val pageNumber: Int?,
    val pageCount: Int?,
    val owner: String = "guest",
) {
    /**
     * The cover argument lets a caller use a different cover URL in place of the stored one.
     * valueOf throws IllegalArgumentException if kind is neither BOOKMARK nor QUOTE. A selector is
     * rebuilt only when start, end and exact are all present, and a missing prefix or suffix
     * becomes an empty string. modifiedAt never falls below createdAt: createdAt 500 with
     * modifiedAt 0 gives 500.
     */
    fun annotation(cover: String? = coverUrl) = ReaderAnnotation(
        id = id,
        kind = ReaderAnnotationKind.valueOf(kind),
        bookId = bookId,
        workId = workId,
        title = title,
        author = author,
        chapter = chapter,
        position = position,
        text = text,
        createdAt = createdAt,
        coverUrl = cover,
        quoteSelector = if (quoteStart != null && quoteEnd != null && quoteExact != null) ReaderQuoteSelector(quoteStart, quoteEnd, quoteExact, quotePrefix.orEmpty(), quoteSuffix.orEmpty()) else null,
        colorKey = colorKey,
        note = note,
        bookFraction = bookFraction,
        modifiedAt = maxOf(createdAt, modifiedAt),
        pageNumber = pageNumber,
        pageCount = pageCount,
    )

    companion object {
        // This writes identity and owner, but annotation() passes neither of them back.
        fun from(value: ReaderAnnotation, owner: String = "guest") = ReaderAnnotationEntity(
            id = value.id,
            identity = value.identity,
            kind = value.kind.name,
            bookId = value.bookId,
            workId = value.workId,
            title = value.title,
            author = value.author,
            chapter = value.chapter,
            text = value.text,
            createdAt = value.createdAt,
            coverUrl = value.coverUrl,
            position = value.position,
            quoteStart = value.quoteSelector?.start,
            quoteEnd = value.quoteSelector?.end,
            quoteExact = value.quoteSelector?.exact,
            quotePrefix = value.quoteSelector?.prefix,
            quoteSuffix = value.quoteSelector?.suffix,
            colorKey = value.colorKey,
            note = value.note,
            bookFraction = value.bookFraction,
            modifiedAt = value.modifiedAt,
            pageNumber = value.pageNumber,
            pageCount = value.pageCount,
            owner = owner,
        )
    }
}
