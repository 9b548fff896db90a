/*
 * Turns a link anchor into a reading position at the start of the target chapter. "toc" plus a
 * positive number picks a chapter by rank among titled chapters, and "chapter_" plus a number must
 * equal a chapter id. Any other anchor, or one that matches no chapter, gives null.
 */
package ru.dorvolia.android.data.reading

import kotlin.text.Regex

fun resolveReaderLinkPosition(
    book: ReaderBook,
    anchor: String,
): ReaderProgress? {
    val chapter =
        (
            if (anchor.matches(Regex("toc[1-9]\\d{0,6}"))) {
                // TOC marker is the 1-based rank among titled chapters, not the chapter id.
                anchor
                    .removePrefix("toc")
                    .toIntOrNull()
                    ?.let { rank -> book.chapters.filter { it.title.isNotBlank() && it.title != "***" }.getOrNull(rank - 1) }
            } else if (anchor.matches(Regex("chapter_[1-9]\\d{0,6}"))) {
                book.chapters.firstOrNull { it.id == anchor }
            } else {
                null
            }
        ) ?: return null
    // The position sits at chapter fraction zero, before any paragraph.
    return ReaderProgress(
        bookId = book.bookId,
        contentVersion = book.version,
        segmentId = chapter.id,
        chapterIndex = chapter.index,
        totalChapters = book.chapters.size,
        chapterFraction = 0f,
        paragraphIndex = -1,
        0f,
        "",
        0L,
        0,
    )
}
