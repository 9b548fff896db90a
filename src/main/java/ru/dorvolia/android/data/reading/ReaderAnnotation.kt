/*
 * Represents a saved bookmark or quote and converts it to and from JSON. toJson writes every
 * field, with absent optionals as JSONObject.NULL. fromJson rebuilds an annotation only after
 * strict checks: length limits, positive ids and timestamps, agreement between selector, quoted
 * text and position, and allowed colors and cover URLs. Any violation throws IllegalStateException
 * or IllegalArgumentException. The identity hash depends only on kind, book, start anchor and
 * quote text, so two annotations with different ids or timestamps can share it.
 */
package ru.dorvolia.android.data.reading

import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

data class ReaderAnnotation(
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
    val coverUrl: String? = null,
    val quoteSelector: ReaderQuoteSelector? = null,
    val colorKey: String? = null,
    val note: String = "",
    val bookFraction: Float? = null,
    val modifiedAt: Long = createdAt,
    val pageNumber: Int? = null,
    val pageCount: Int? = null
) {
    /** Hex SHA-256 of kind, book, start anchor and (for quotes) the quoted text. */
    internal val identity: String get() = MessageDigest.getInstance("SHA-256").digest(listOf(kind.name,bookId,quoteSelector?.start?.segmentId ?: position.segmentId,quoteSelector?.start?.paragraphIndex ?: position.paragraphIndex,quoteSelector?.start?.characterOffset ?: position.characterOffset,if (kind==ReaderAnnotationKind.QUOTE) text else "").joinToString("\u0000").toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /**
     * modifiedAt is written as max(createdAt, modifiedAt) so that fromJson's modifiedAt >=
     * createdAt check passes on a round trip. For example, createdAt 100 with modifiedAt 90 is
     * written as 100.
     */
    internal fun toJson(): JSONObject = JSONObject().put("id", id).put("kind", kind.name.lowercase(Locale.ROOT)).put("bookId", bookId).put("workId", workId).put("title", title).put("author", author ?: JSONObject.NULL).put("chapter", chapter).put("position", position.toJson()).put("text", text).put("createdAt", createdAt).put("coverUrl", coverUrl ?: JSONObject.NULL).put("quoteSelector", quoteSelector?.toJson() ?: JSONObject.NULL).put("colorKey", colorKey ?: JSONObject.NULL).put("note", note).put("bookFraction", bookFraction ?: JSONObject.NULL).put("modifiedAt", max(createdAt,modifiedAt)).put("pageNumber", pageNumber ?: JSONObject.NULL).put("pageCount", pageCount ?: JSONObject.NULL)

    companion object {
        internal fun fromJson(json: JSONObject): ReaderAnnotation {
            // Only the lowercase names that toJson emits are accepted.
            val kind = when (json.requireString("kind", 16)) { "bookmark" -> ReaderAnnotationKind.BOOKMARK; "quote" -> ReaderAnnotationKind.QUOTE; else -> throw IllegalStateException("Неизвестный вид сохранения") }
            val id = json.requireString("id", 64); require(id.matches(Regex("[a-zA-Z0-9_-]+")))
            val position = ReaderProgress.fromJson(json.getJSONObject("position"), true) ?: throw IllegalStateException("Неверная позиция")
            val bookId = json.requireInt("bookId")
            require(position.bookId == bookId && position.paragraphIndex >= 0 && position.characterOffset >= -1)
            val author = if (json.isNull("author")) null else json.requireString("author", 2048, true)
            val cover = if (json.isNull("coverUrl")) null else json.requireString("coverUrl", 8192).also { require(readerPublicCover(it) != null) }
            val selector = if (json.isNull("quoteSelector")) null else ReaderQuoteSelector.fromJson(json.getJSONObject("quoteSelector"))
            // Blank text is allowed only for bookmarks. A quote needs non-blank text.
            val text = json.requireString("text", 65536, kind == ReaderAnnotationKind.BOOKMARK)
            // A selector may exist only on a quote, and its exact string must equal text.
            require(selector == null || kind == ReaderAnnotationKind.QUOTE && selector.exact == text)
            // The selector start must be in the position's segment. A negative paragraphIndex
            // skips the rest of the check. Otherwise the paragraph and character offset must match
            // the position exactly.
            selector?.start?.let { require(it.segmentId == position.segmentId && (it.paragraphIndex < 0 || it.paragraphIndex == position.paragraphIndex && it.characterOffset == position.characterOffset)) }
            // A negative bookId requires workId to be exactly 0. Zero or a positive bookId
            // requires a positive workId.
            val workId = if (bookId < 0) json.requireInt("workId").also { require(it == 0L) } else json.requirePositive("workId")
            // Colors are allowed only on quotes and must come from READER_HIGHLIGHT_COLORS.
            val colorKey = if (json.isNull("colorKey")) null else json.requireString("colorKey", 16).also { require(kind==ReaderAnnotationKind.QUOTE && it in READER_HIGHLIGHT_COLORS) }
            val note = if (json.has("note")) json.requireString("note", 8192, true) else ""
            // Any JSON number is accepted, narrowed to Float, and must be finite and within 0..1.
            val fraction = if (json.isNull("bookFraction")) null else (json.opt("bookFraction") as? Number ?: throw IllegalStateException("Неверный прогресс")).toFloat().also { require(it.isFinite() && it in 0f..1f) }
            val createdAt = json.requirePositive("createdAt")
            // A missing modifiedAt defaults to createdAt, which always satisfies the next check.
            val modifiedAt = if (json.has("modifiedAt")) json.requirePositive("modifiedAt") else createdAt
            require(modifiedAt>=createdAt)
            val pageNumber = if (json.isNull("pageNumber")) null else json.requirePositive("pageNumber").also { require(it<=Int.MAX_VALUE) }.toInt()
            val pageCount = if (json.isNull("pageCount")) null else json.requirePositive("pageCount").also { require(it<=Int.MAX_VALUE) }.toInt()
            // pageCount needs a pageNumber and must not be smaller. For example, page 12 of 10 is
            // rejected, while pageNumber alone is fine.
            require(pageCount==null || pageNumber!=null && pageCount>=pageNumber)
            return ReaderAnnotation(id, kind, bookId, workId, json.requireString("title", 2048), author, json.requireString("chapter", 2048, true), position, text, createdAt, cover, selector, colorKey, note, fraction, modifiedAt, pageNumber, pageCount)
        }

        // A missing or non-string field throws IllegalStateException. A failed length or blank
        // check throws IllegalArgumentException.
        private fun JSONObject.requireString(name: String, max: Int, allowBlank: Boolean = false): String = (opt(name) as? String ?: throw IllegalStateException("Отсутствует поле $name")).also { require(it.length <= max && (allowBlank || it.isNotBlank())) { "Недопустимое поле $name" } }

        private fun JSONObject.requirePositive(name: String): Long = requireInt(name).also { require(it > 0) }

        // Only Long and Int values pass, so decimals and numeric strings are rejected.
        private fun JSONObject.requireInt(name: String): Long =
            when (val value = opt(name)) {
                is Long -> value
                is Int -> value.toLong()
                else -> throw IllegalArgumentException("Недопустимое поле $name")
            }
    }
}

internal val READER_HIGHLIGHT_COLORS = setOf("yellow", "green", "blue", "pink", "purple")

/**
 * Accepts a root-relative path with a single leading slash, or an http/https URI with a non-blank
 * host and no user info. "//host/x" fails the first branch and, having no scheme, the second. A
 * string that URI cannot parse yields false.
 */
internal fun readerPublicCover(raw: String?): String? =
    raw?.takeIf { it.length <= 8192 }?.takeIf {
        (it.startsWith('/') && !it.startsWith("//")) || runCatching {
            val uri = URI(it)
            uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)
    }
