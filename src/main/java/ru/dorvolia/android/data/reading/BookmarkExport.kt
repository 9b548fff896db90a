/*
 * Turns PDF, Bible and FB2 bookmarks into JSON objects, streams them out as a versioned JSON
 * document or as a readable Russian text listing, and checks imported JSON against the same keys
 * before rebuilding bookmarks. The entries producer of write receives a sink and calls it once per
 * item, so items are written as produced rather than gathered first. pdf and bible emit exactly
 * the keys that parsePdf and parseBible later demand, and validate picks the parser by "source".
 * Invalid input is reported by throwing, never by returning null.
 */
package ru.dorvolia.android.data.reading

import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.math.max
import org.json.JSONObject
import ru.dorvolia.android.data.bible.reader.BIBLE_BOOKMARK_COLORS
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BookmarkExport {
    /** Writes the entries either as a JSON document or as a plain-text listing. */
    @Throws(IOException::class)
    suspend fun write(output: OutputStream, text: Boolean, entries: suspend (suspend (JSONObject) -> Unit) -> Unit) {
        // The envelope is opened before entries runs and closed after it returns, so the producer
        // must call the sink only during that call.
        if (!text) {
            JsonWriter(OutputStreamWriter(output, Charsets.UTF_8)).use { writer ->
                writer.beginObject().name("format").value("dorvolia-reader-annotations").name("version").value(4L)
                    .name("items")
                writer.beginArray()
                entries { item -> ReaderAnnotationsJson.writeObject(writer, item) }
                writer.endArray().endObject()
            }
        } else {
            BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192).use { writer ->
                writer.append("Предание.ру — закладки и цитаты\n\n")
                entries { item ->
                    writer.append(item.optString("title", item.optString("bookTitle", "PDF"))).append('\n')
                    val kind = item.getString("source")
                    // Any source other than pdf or bible needs a "location" key, which fb2
                    // supplies; a missing key makes getString throw and aborts the write.
                    val location = when (kind) {
                        "pdf" -> "PDF · Страница ${item.getInt("pageNumber")}"
                        "bible" -> "Библия · ${item.getString("reference")}"
                        else -> "FB2 · ${item.getString("location")}"
                    }
                    writer.append(location).append('\n')
                    writer.append("Создано: ${bookmarkCreatedLabel(item.getLong("createdAt"))}\n")
                    // optString renders a JSON null as the text "null", so that value is skipped
                    // like a blank one.
                    item.optString("author").takeIf { it.isNotBlank() && it != "null" }?.let { writer.append("Автор: $it\n") }
                    item.optString("text").takeIf { it.isNotBlank() }?.let { writer.append(it).append('\n') }
                    item.optString("note").takeIf { it.isNotBlank() }?.let { writer.append("Комментарий: $it\n") }
                    if (item.getString("source") == "bible") {
                        // An absent colorKey falls back to yellow, the same default parseBible
                        // uses.
                        val key = item.optString("colorKey", "yellow")
                        val label = BIBLE_BOOKMARK_COLORS[key]
                        writer.append("Цвет: $label\n")
                    }
                    writer.append('\n')
                }
            }
        }
    }

    /**
     * page is stored 0-based and pageNumber 1-based, matching parsePdf's pageNumber == page + 1
     * check. modifiedAt is raised to createdAt when older, e.g. created 500 and modified 0 give
     * 500, so parsePdf's modified >= created holds. A cover that readerPublicCover rejects is
     * written as JSON null, which parsePdf accepts.
     */
    fun pdf(value: PdfBookmark) = JSONObject()
        .put("source", "pdf").put("kind", "bookmark")
        .put("bookId", value.bookId).put("workId", value.workId)
        .put("bookTitle", value.bookTitle.ifBlank { "PDF · книга ${value.bookId}" })
        .put("page", value.page).put("pageNumber", value.page + 1)
        .put("zoom", value.zoom).put("x", value.x).put("y", value.y)
        .put("createdAt", value.createdAt).put("modifiedAt", max(value.createdAt, value.modifiedAt))
        .put("note", value.note)
        .put("coverUrl", readerPublicCover(value.coverUrl) ?: JSONObject.NULL)

    /**
     * The title is also stored as "reference" for the text listing's location line.
     */
    fun bible(value: BibleBookmark) = JSONObject()
        .put("source", "bible").put("kind", "bookmark").put("id", value.id)
        .put("title", value.title).put("reference", value.title).put("path", value.path)
        .put("text", value.text).put("note", value.note)
        .put("createdAt", value.createdAt).put("modifiedAt", value.updatedAt)
        .put("colorKey", value.colorKey)

    /**
     * The added location is only read by the text listing.
     */
    fun fb2(value: ReaderAnnotation) =
        value.toJson().put("source", "fb2")
            .put("location", value.locationLabel())

    /** Throws if the item cannot be parsed for its declared source. */
    fun validate(item: JSONObject, owner: String) {
        // A missing source counts as fb2; an unknown one throws IllegalStateException.
        when (item.optString("source", "fb2")) {
            "fb2" -> ReaderAnnotation.fromJson(item)
            "pdf" -> parsePdf(item)
            "bible" -> parseBible(item, owner)
            else -> error("Неизвестный источник закладки")
        }
    }

    // Accepts only finite numbers without a fractional part.
    private fun JSONObject.number(key: String): Long {
        // Non-numbers, including numeric strings, are rejected. 3.0 yields 3, 3.5 fails because
        // 3.5 != 3.0, and 1e19 fails because toLong saturates to Long.MAX_VALUE, which converts
        // back to a different double.
        val value = get(key) as? Number ?: error("Неверное число")
        val exact = value.toDouble().takeIf { it.isFinite() && it == value.toLong().toDouble() }
        require(exact != null)
        return value.toLong()
    }

    // When required, a blank value is rejected.
    private fun JSONObject.string(key: String, maximum: Int, required: Boolean = true): String {
        // Optional fields must still be present and be strings; a missing key makes get throw and
        // JSON null fails the cast.
        val value = get(key) as? String ?: error("Неверное поле")
        require(value.length <= maximum && (!required || value.isNotBlank()))
        return value
    }

    fun parsePdf(item: JSONObject): PdfBookmark {
        val book = item.number("bookId")
        // Negative book ids are allowed only when workId is 0, as checked below.
        require(book != 0L)
        val page = item.number("page")
        // Keeps the later page.toInt() lossless.
        require(page in 0L..Int.MAX_VALUE)
        val created = item.number("createdAt")
        require(created > 0)
        val modified = item.number("modifiedAt")
        require(modified >= created)
        val work = item.number("workId")
        require(work >= 0 && (book > 0 || work == 0L))
        val cover = if (item.isNull("coverUrl")) null else item.string("coverUrl", 8_192)
        require(cover == null || readerPublicCover(cover) != null)
        require(item.number("pageNumber") == page + 1)
        return PdfBookmark(
            book, page.toInt(), item.ratio("zoom", 1f..6f), item.ratio("x", -6f..6f),
            item.ratio("y", -6f..6f), created, item.string("note", 8_192, required = false),
            item.string("bookTitle", 2_048, required = false),
            work, cover, modified,
        )
    }

    /**
     * Fractions are allowed here, unlike number; NaN and infinities are rejected.
     */
    private fun JSONObject.ratio(key: String, range: ClosedFloatingPointRange<Float>): Float {
        val value = (get(key) as? Number ?: error("Неверный масштаб")).toFloat()
        require(value.isFinite() && value in range)
        return value
    }

    fun parseBible(item: JSONObject, owner: String): BibleBookmark {
        val path = item.string("path", 2_048)
        // The path must both carry the reader prefix and parse as a BibleLocation.
        require(path.startsWith("/bible-reader/") && BibleLocation.fromUrl(path) != null)
        val id = item.string("id", 64)
        require(Regex("[a-zA-Z0-9_-]+").matches(id))
        val created = item.number("createdAt")
        require(created > 0)
        val modified = item.number("modifiedAt")
        require(modified >= created)
        // colorKey is optional but, when given, must be one of the known colors.
        val color = item.optString("colorKey", "yellow")
        require(color in BIBLE_BOOKMARK_COLORS)
        // The owner comes from the caller, never from the imported item.
        return BibleBookmark(
            owner, id, item.string("title", 300), path, item.string("text", 4_000, required = false),
            item.string("note", 2_000, required = false), modified, created, color,
        )
    }
}

fun ReaderAnnotation.locationLabel(): String {
    // Indexes are shown 1-based: pageNumber 12, pageCount 300, chapter 0, paragraph 4, offset -1
    // and fraction 0.256 give "Страница 12 из 300 · Глава 1, абзац 5, символ 1 · 25% книги", the
    // offset clamped to 0 and the percent truncated.
    val page = pageNumber?.let { "Страница $it${pageCount?.let { total -> " из $total" } ?: ""} · " }.orEmpty()
    val progress = bookFraction?.let { " · ${(it * 100f).toInt()}% книги" }.orEmpty()
    return "${page}Глава ${position.chapterIndex + 1}, абзац ${position.paragraphIndex + 1}, символ ${position.characterOffset.coerceAtLeast(0) + 1}$progress"
}
/**
 * Formats in the device's default locale and time zone, creating a new formatter on each call.
 */
fun bookmarkCreatedLabel(time: Long): String = SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(Date(time))
