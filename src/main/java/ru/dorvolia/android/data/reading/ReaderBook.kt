/*
 * Parses and validates a reader book JSON payload into a ReaderBook, and returns null for any
 * rejected or failing input. parseReaderBook checks the schema and chapter count, and in strict
 * mode also validates the raw paragraph spans. It hands each chapter to parseReaderDocument along
 * with the table of contents from the previous chapter. It then cross-checks chapter ids against
 * the toc, rebuilds footnoted paragraph text, decodes the image assets and checks image
 * references. documents() turns the finished book back into one ReaderDocument per chapter.
 */
@file:JvmName("ReaderBookKt")

package ru.dorvolia.android.data.reading

import org.json.JSONObject

data class ReaderBook(
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val version: String,
    val chapters: List<ReaderChapter>,
    val toc: List<ReaderTocItem>,
    val assets: Map<String, ReaderImage>,
    val payloadJson: String,
) {
    /**
     * Wraps each chapter with the book-level fields, the chapter count and the shared toc.
     */
    fun documents(): List<ReaderDocument> = chapters.map { chapter ->
        ReaderDocument(bookId, workId, title, author, version, chapters.size, chapter, toc)
    }
}

/**
 * With strict set to false, the raw richParagraphs checks are skipped. Any thrown exception is
 * caught at the end and yields null.
 */
fun parseReaderBook(json: JSONObject, strict: Boolean = true): ReaderBook? = try {
    // A missing schemaVersion reads as 0, so it is rejected like any version other than 1.
    if (json.optInt("schemaVersion") != 1) return null
    val bookJson = json.optJSONObject("book") ?: return null
    val chaptersJson = json.optJSONArray("chapters") ?: return null
    val total = chaptersJson.length()
    // Requires 1 to 5000 chapters, matching the book's totalChapters.
    if (total !in 1..5000 || chaptersJson.length() != bookJson.optInt("totalChapters")) return null
    val toc = json.optJSONArray("toc") ?: return null
    var sharedToc: List<ReaderTocItem>? = null
    val parsed = buildList {
        for (index in 0 until chaptersJson.length()) {
            val chapterJson = chaptersJson.optJSONObject(index) ?: return null
            // A chapter's index must equal its array position; a missing index reads as -1 and
            // fails.
            if (chapterJson.optInt("index", -1) != index) return null
            if (strict) {
                val paragraphsJson = chapterJson.optJSONArray("richParagraphs") ?: return null
                for (itemIndex in 0 until paragraphsJson.length()) {
                    val item = paragraphsJson.optJSONObject(itemIndex) ?: return null
                    val text = item.opt("text") as? String ?: return null
                    val spans = item.optJSONArray("spans") ?: return null
                    val builder = StringBuilder()
                    for (spanIndex in 0 until spans.length()) {
                        val span = spans.optJSONObject(spanIndex) ?: return null
                        builder.append(span.opt("text") as? String ?: return null)
                        if (!span.isNull("footnoteText") && span.opt("footnoteText") !is String) return null
                        for (flag in listOf("bold", "italic", "underline", "strike", "code")) {
                            if (span.has(flag) && span.opt(flag) !is Boolean) return null
                        }
                        if (!span.isNull("script") && span.opt("script") !in setOf("super", "sub")) return null
                    }
                    if (!item.isNull("block") && item.opt("block") !in setOf("normal", "subtitle", "poem", "epigraph", "cite", "author", "table")) return null
                    // The span texts must concatenate exactly to the paragraph text, and a blank
                    // text is allowed only when an imagePath is present.
                    if (builder.toString() != text || (text.isBlank() && item.isNull("imagePath"))) return null
                }
            }
            // Each chapter reuses the table of contents parsed for the previous one.
            val document = parseReaderDocument(
                JSONObject().put("book", bookJson).put("toc", toc).put("chapter", chapterJson),
                sharedToc,
            ) ?: return null
            sharedToc = document.toc
            add(document)
        }
    }
    // The list cannot be empty, because total is at least 1 and every loop pass either adds a
    // document or returns.
    val first = parsed.first()
    val ids = parsed.map { it.chapter.id }
    // For example, with chapter ids [a, b] the toc needs exactly two entries whose ids are {a, b},
    // and duplicate chapter ids are rejected.
    if (ids.size != ids.toSet().size || first.toc.size != ids.size || first.toc.map { it.id }.toSet() != ids.toSet()) return null
    // Each toc entry's index must point at the chapter with the same id, so an entry with index 1
    // must have id b.
    if (first.toc.any { ids.getOrNull(it.index) != it.id }) return null
    val chapters = parsed.map { document ->
        val paragraphs = document.chapter.paragraphs.map { paragraph ->
            // Paragraphs carrying footnotes get their text rebuilt from the span texts.
            if (paragraph.spans.any { !it.footnoteText.isNullOrBlank() }) {
                paragraph.copy(text = paragraph.spans.joinToString("") { it.text })
            } else paragraph
        }
        document.chapter.copy(paragraphs = paragraphs)
    }
    val assets = linkedMapOf<String, ReaderImage>()
    val assetsJson = json.optJSONObject("assets") ?: JSONObject()
    // A book may carry at most 5000 assets.
    if (assetsJson.length() > 5_000) return null
    val keys = assetsJson.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val entry = assetsJson.optJSONObject(key) ?: return null
        val contentType = entry.optString("contentType")
        val ownership = try {
            key.startsWith("/book-image/${first.bookId}/")
        } catch (error: Exception) {
            return null
        }
        // Keys must start with the first chapter's book path, e.g. "/book-image/7/" for bookId 7.
        // The content type must be one of the four image types.
        if (!ownership || contentType !in setOf("image/png", "image/jpeg", "image/gif", "image/webp")) return null
        val data = entry.optString("data")
        val decoded = normalizeReaderBase64(data) ?: return null
        // This writes the normalized data back into the input JSON, so payloadJson serialized
        // below carries it.
        entry.put("data", decoded)
        assets[key] = ReaderImage(contentType, decoded)
    }
    for (chapter in chapters) {
        for (paragraph in chapter.paragraphs) {
            val reference = paragraph.imagePath
            // Every image reference must name a decoded asset key.
            if (reference != null && reference !in assets) return null
        }
    }
    // At least one chapter must contain paragraphs.
    if (chapters.none { it.paragraphs.isNotEmpty() }) return null
    // Compute every paragraph fingerprint up front.
    for (chapter in chapters) for (paragraph in chapter.paragraphs) paragraph.fingerprint
    // The book-level fields come from the first chapter's parsed document.
    ReaderBook(first.bookId, first.workId, first.title, first.author, first.version, chapters, first.toc, assets, json.toString())
} catch (error: Exception) {
    null
}
