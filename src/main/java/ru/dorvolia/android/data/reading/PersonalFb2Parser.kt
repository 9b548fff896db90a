/*
 * Turns an FB2 XML stream into a ReaderBook plus an optional cover image. readXml first builds a
 * small in-memory tree of Node objects, enforcing size, depth and event limits and calling
 * checkCancelled periodically. The private parse then reads metadata, collects image binaries and
 * footnote texts, and only afterwards walks the non-notes bodies. The order matters because span
 * building and image paragraphs look up those collected maps. Chapters and the table of contents
 * are assembled as JSON and handed to parseReaderBook. Every limit or format problem is reported
 * as an IllegalArgumentException carrying a user-facing message.
 */
package ru.dorvolia.android.data.reading

import android.util.Xml
import java.io.InputStream
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object PersonalFb2Parser {
    /**
     * Public size limits: MAX_DOCUMENT_BYTES is checked below against the UTF-8 length of the
     * finished book payload.
     */
    const val MAX_SOURCE_BYTES = 16 * 1024 * 1024
    const val MAX_DOCUMENT_BYTES = 32 * 1024 * 1024
    /**
     * MAX_TEXT caps the raw character count summed across text events in readXml.
     * MAX_EXPANDED_TEXT caps paragraph text plus attached footnote text, counted in paragraph().
     */
    private const val MAX_TEXT = 12 * 1024 * 1024
    private const val MAX_EXPANDED_TEXT = 8 * 1024 * 1024
    /**
     * These paragraph-like elements become single paragraphs when they contain no nested block.
     * They also get a separating space between them in spans, and they keep whitespace-only text
     * during tree building.
     */
    private val blocks = setOf("p", "v", "subtitle", "text-author", "td", "th")

    data class Parsed(
        val book: ReaderBook,
        val cover: ReaderImage?,
    )

    fun parse(
        input: InputStream,
        digest: String,
        fallbackTitle: String,
        checkCancelled: () -> Unit = {},
    ): Parsed = parse(readXml(input, checkCancelled), digest, fallbackTitle, checkCancelled)

    private fun parse(
        root: Node,
        digest: String,
        fallbackTitle: String,
        checkCancelled: () -> Unit,
    ): Parsed {
        // The tree is matched by local name, because readXml enables namespace processing.
        if (root.name != "FictionBook") throw IllegalArgumentException("Выберите книгу в формате FB2.")
        val description = root.children.firstOrNull { it.name == "description" }
        val titleInfo = description?.children?.firstOrNull { it.name == "title-info" }
        // Falls back from a blank or missing book-title to the caller's fallback title, and then
        // to a fixed placeholder. Both candidates are capped at 2048 characters.
        val title = titleInfo?.children?.firstOrNull { it.name == "book-title" }
            ?.text()?.tidy()?.takeIf { it.isNotBlank() }?.take(2048)
            ?: fallbackTitle.take(2048).ifBlank { "Книга без названия" }
        // Each author is first, middle and last name joined by spaces, or the nickname when all
        // three are blank. For example, first "Ivan" and last "Petrov" give "Ivan Petrov". Authors
        // that end up blank are dropped.
        val authors = titleInfo?.children?.filter { it.name == "author" }?.mapNotNull { author ->
            val name = listOf("first-name", "middle-name", "last-name")
                .mapNotNull { key -> author.children.firstOrNull { it.name == key }?.text()?.tidy()?.takeIf(String::isNotBlank) }
                .joinToString(" ")
                .ifBlank { author.children.firstOrNull { it.name == "nickname" }?.text()?.tidy().orEmpty() }
            name.takeIf(String::isNotBlank)
        }
        // Null when no author produced a non-blank name, which is later written as JSON null.
        val author = authors?.joinToString(", ")?.take(2048)?.takeIf(String::isNotBlank)
        val bookId = personalBookId(digest)
        val images = linkedMapOf<String, ReaderImage>()
        root.children.filter { it.name == "binary" }.forEach { binary ->
            val id = binary.attr("id")
            // "image/jpg" is normalized so it passes the allowed-type check below. Binaries of any
            // other type are skipped silently rather than rejected.
            val contentType = binary.attr("content-type").lowercase().let { if (it == "image/jpg") "image/jpeg" else it }
            if (id.isNotBlank() && contentType in setOf("image/png", "image/jpeg", "image/gif", "image/webp")) {
                val data = normalizeReaderBase64(binary.text())
                    ?: throw IllegalArgumentException("В книге повреждена иллюстрация.")
                // The limit applies to the normalized base64 string length, not to decoded bytes.
                if (data.length > 6 * 1024 * 1024) throw IllegalArgumentException("В книге слишком большая иллюстрация.")
                // put returns the previous value, so a non-null result means a second binary
                // reused an id.
                if (images.put(id, ReaderImage(contentType, data)) != null) {
                    throw IllegalArgumentException("В книге повторяются идентификаторы иллюстраций.")
                }
                if (images.size > 5_000) throw IllegalArgumentException("В книге слишком много иллюстраций.")
            }
        }
        val bodies = root.children.filter { it.name == "body" }

        // Matching is case-insensitive on the body's name attribute.
        fun isNotes(node: Node): Boolean =
            node.attr("name").lowercase() in setOf("notes", "comments", "footnotes")

        val footnotes = linkedMapOf<String, String>()
        // First pass: every section with an id inside a notes body becomes a footnote, keyed by
        // its id.
        bodies.filter(::isNotes).forEach { body ->
            body.descendants("section").filter { it.attr("id").isNotBlank() }.forEach { note ->
                val text = noteText(note)
                if (text.length > 64 * 1024) throw IllegalArgumentException("В книге слишком большое примечание.")
                if (footnotes.put(note.attr("id"), text) != null) {
                    throw IllegalArgumentException("В книге повторяются номера примечаний.")
                }
            }
        }
        // Collects every note-link target, with any leading "#" stripped, across the whole book.
        val noteLinks = root.descendants("a")
            .filter { it.attr("type") == "note" }
            .map { it.attr("href").removePrefix("#") }
            .toSet()
        // Second pass: sections in ordinary bodies also become footnotes when a note link targets
        // them. Because the sequence filter runs lazily, once one section with a given id is
        // stored, later sections with the same id are skipped.
        bodies.filterNot(::isNotes).forEach { body ->
            body.descendants("section")
                .filter { it.attr("id") in noteLinks && it.attr("id") !in footnotes }
                .forEach {
                    val text = noteText(it)
                    if (text.length > 64 * 1024) throw IllegalArgumentException("В книге слишком большое примечание.")
                    footnotes[it.attr("id")] = text
                }
        }
        val chapters = JSONArray()
        val toc = JSONArray()
        // Mutable holders shared by the nested local functions, so the counts accumulate across
        // the whole book rather than per chapter.
        val expandedCharacters = Ref.LongRef()
        val paragraphCount = Ref.IntRef()
        // Paths use the insertion order of the binaries. The first accepted binary gets
        // "/book-image/<bookId>/0", and these same paths key the assets object.
        val imagePaths = images.keys.withIndex().associate { (index, id) ->
            id to "/book-image/$bookId/$index"
        }

        // Maps an element to a block style. Unknown elements inherit the enclosing style, so the
        // innermost recognized element decides.
        fun blockType(
            name: String,
            current: ReaderBlock,
        ): ReaderBlock = when (name) {
            "epigraph" -> ReaderBlock.EPIGRAPH
            "cite" -> ReaderBlock.CITE
            "v", "stanza", "poem" -> ReaderBlock.POEM
            "text-author" -> ReaderBlock.AUTHOR
            "subtitle" -> ReaderBlock.SUBTITLE
            else -> current
        }

        // Flattens inline markup into styled spans, where each flag is ORed with the parent's so
        // nested formatting accumulates.
        fun pieces(node: Node): List<ReaderSpan> {
            fun visit(
                current: Node,
                style: ReaderSpan,
                out: MutableList<ReaderSpan>,
            ) {
                checkCancelled()
                // A link whose href is "#id" attaches footnotes[id] to all spans beneath it. An
                // unknown id or a non-link element keeps the inherited footnote.
                val footnote = current.takeIf { it.name == "a" && it.attr("href").startsWith("#") }
                    ?.let { footnotes[it.attr("href").drop(1)] } ?: style.footnoteText
                val next = style.copy(
                    footnoteText = footnote,
                    bold = style.bold || current.name in setOf("strong", "th"),
                    italic = style.italic || current.name in setOf("emphasis", "text-author"),
                    underline = style.underline || current.name == "u",
                    strike = style.strike || current.name == "strikethrough",
                    script = when (current.name) {
                        "sup" -> "super"
                        "sub" -> "sub"
                        else -> style.script
                    },
                    code = style.code || current.name == "code",
                )
                current.content.forEach { child ->
                    when (child) {
                        is Node -> {
                            if (child.name in blocks) {
                                // Adds a space before a nested block when the previous span ends
                                // in a non-space character. For example, cells "a" and "b" become
                                // "a", " ", "b" instead of "ab".
                                out.lastOrNull()?.text?.lastOrNull()?.takeIf { !it.isWhitespace() }?.let {
                                    out.add(next.copy(text = " "))
                                }
                            }
                            visit(child, next, out)
                        }
                        is String -> {
                            // Collapses whitespace runs to a single space, so whitespace-only text
                            // kept by readXml still yields one " " span.
                            val text = child.replace(Regex("[\\t\\r\\n ]+"), " ")
                            if (text.isNotEmpty()) out.add(next.copy(text = text))
                        }
                    }
                }
            }
            val out = arrayListOf<ReaderSpan>()
            visit(node, ReaderSpan(""), out)
            if (out.isNotEmpty()) {
                // Only the outer ends are trimmed. Spans emptied by trimming are removed by the
                // filter below.
                out[0] = out[0].copy(text = out[0].text.trimStart())
                out[out.lastIndex] = out.last().copy(text = out.last().text.trimEnd())
            }
            return out.filter { it.text.isNotEmpty() }
        }

        // Blank paragraphs return null without touching the counters.
        fun paragraph(spans: List<ReaderSpan>, style: ReaderBlock): JSONObject? {
            val text = spans.joinToString("") { it.text }
            if (text.isBlank()) return null
            spans.forEach { span ->
                expandedCharacters.element += span.text.length + (span.footnoteText?.length ?: 0)
                if (expandedCharacters.element > MAX_EXPANDED_TEXT) {
                    throw IllegalArgumentException("Текст книги с примечаниями слишком большой.")
                }
            }
            paragraphCount.element += 1
            if (paragraphCount.element > 100_000) throw IllegalArgumentException("В книге слишком много абзацев.")
            return ReaderParagraph(text, spans, block = style).toReaderJson()
        }

        fun walk(
            node: Node,
            output: JSONArray,
            style: ReaderBlock,
        ) {
            val next = blockType(node.name, style)
            // Sections are emitted as their own chapters by section(), and titles are used only as
            // chapter names, so both are skipped here.
            if (node.name == "section" || node.name == "title") return
            if (node.name == "table") {
                // Despite its name, this counts cells (including colspan padding) summed over all
                // rows of the table.
                val rows = Ref.IntRef()
                val table = readerTable(node.descendants("tr").map { row ->
                    buildList<List<ReaderSpan>> {
                        row.children.filter { it.name in setOf("td", "th") }.forEach { cell ->
                            add(pieces(cell))
                            // colspan pads with empty cells: "3" adds two, missing or non-numeric
                            // counts as 1, and values are clamped to 1..32.
                            repeat((cell.attr("colspan").toIntOrNull() ?: 1).coerceIn(1, 32) - 1) {
                                add(emptyList())
                            }
                            if (size > 256) throw IllegalArgumentException("В FB2 слишком много колонок таблицы.")
                        }
                        rows.element += size
                        if (rows.element > 100_000) throw IllegalArgumentException("В FB2 слишком много ячеек таблицы.")
                    }
                }.toList())
                if (table != null) paragraph(table.spans, ReaderBlock.TABLE)?.let(output::put)
                return
            }
            // An image whose href has no matching accepted binary produces no output.
            if (node.name == "image") {
                val id = node.attr("href").removePrefix("#")
                if (id in images) {
                    output.put(
                        JSONObject()
                            .put("text", "")
                            .put("spans", JSONArray())
                            .put("imagePath", imagePaths.getValue(id)),
                    )
                }
                return
            }
            // Only a block with no block children becomes one paragraph. Images inside it are
            // emitted afterwards as separate entries, in document order.
            if (node.name in blocks && node.children.none { it.name in blocks }) {
                paragraph(pieces(node), next)?.let(output::put)
                node.descendants("image").forEach { walk(it, output, next) }
                return
            }
            node.children.forEach { walk(it, output, next) }
        }

        fun chapterContent(node: Node): JSONArray = JSONArray().also { output ->
            node.children.forEach { walk(it, output, ReaderBlock.NORMAL) }
        }

        // Numbers chapters in pre-order: a section is appended before its subsections. A section
        // with two subsections therefore gets index 0 and its children 1 and 2. The returned node
        // is the matching table-of-contents entry with nested children.
        fun section(node: Node): JSONObject {
            checkCancelled()
            val index = chapters.length()
            if (index >= 5_000) throw IllegalArgumentException("В книге слишком много глав.")
            val id = "local-section-$index"
            // Uses noteText so that multi-paragraph titles join with newlines. A blank or missing
            // title becomes a 1-based "Глава N".
            val chapterTitle = node.children.firstOrNull { it.name == "title" }
                ?.let(::noteText)?.take(2048)?.takeIf(String::isNotBlank) ?: "Глава ${index + 1}"
            chapters.put(
                JSONObject()
                    .put("id", id)
                    .put("title", chapterTitle)
                    .put("index", index)
                    .put("richParagraphs", chapterContent(node)),
            )
            val children = JSONArray()
            node.children.filter { it.name == "section" }.forEach { children.put(section(it)) }
            return JSONObject()
                .put("id", id)
                .put("title", chapterTitle)
                .put("index", index)
                .put("children", children)
        }

        // Content directly in a body, outside its sections, becomes a separate "local-body-N"
        // chapter only when it yields at least one entry. Its title falls back to the book title.
        bodies.filterNot(::isNotes).forEach { body ->
            chapterContent(body).takeIf { it.length() > 0 }?.let { content ->
                val index = chapters.length()
                val id = "local-body-$index"
                val bodyTitle = body.children.firstOrNull { it.name == "title" }
                    ?.let(::noteText)?.take(2048)?.takeIf(String::isNotBlank) ?: title
                chapters.put(JSONObject().put("id", id).put("title", bodyTitle).put("index", index).put("richParagraphs", content))
                toc.put(JSONObject().put("id", id).put("title", bodyTitle).put("index", index))
            }
            body.children.filter { it.name == "section" }.forEach { toc.put(section(it)) }
        }
        // A book with chapters but only images and no text paragraphs is rejected as well.
        if (chapters.length() <= 0 || paragraphCount.element <= 0) {
            throw IllegalArgumentException("В FB2 не найден текст книги.")
        }
        val assets = JSONObject()
        images.forEach { (id, image) ->
            assets.put(
                imagePaths.getValue(id),
                JSONObject().put("contentType", image.contentType).put("data", image.data),
            )
        }
        // Everything collected above is assembled into one JSON document and passed to
        // parseReaderBook. A null result is reported as a preparation failure.
        val book = parseReaderBook(
            JSONObject()
                .put("schemaVersion", 1)
                .put(
                    "book",
                    JSONObject()
                        .put("id", bookId)
                        .put("workId", 0)
                        .put("source", "local-fb2")
                        .put("formatVersion", 2)
                        .put("title", title)
                        .put("author", author ?: JSONObject.NULL)
                        .put("contentVersion", "local-fb2:$digest")
                        .put("totalChapters", chapters.length()),
                )
                .put("chapters", chapters)
                .put("toc", toc)
                .put("assets", assets),
        ) ?: throw IllegalArgumentException("Не удалось подготовить FB2 для чтения.")
        // The size check runs after building, against the compact payload that includes the image
        // data.
        val compactDocument = book.payloadJson.toByteArray(Charsets.UTF_8)
        if (compactDocument.size > MAX_DOCUMENT_BYTES) {
            throw IllegalArgumentException("Книга с иллюстрациями слишком большая.")
        }
        // The cover is the first image inside the first coverpage under title-info. A reference to
        // a missing or skipped binary yields a null cover.
        val cover = titleInfo?.descendants("coverpage")
            ?.firstOrNull()
            ?.descendants("image")
            ?.firstOrNull()
            ?.attr("href")
            ?.removePrefix("#")
            ?.let(images::get)
        return Parsed(book, cover)
    }

    /**
     * Joins block children's tidied text, and recurses into other children, with newlines. For
     * example, a title holding two p elements gives "1\nText". If nothing is non-blank, it falls
     * back to the node's whole text tidied.
     */
    private fun noteText(node: Node): String {
        val parts = node.children.mapNotNull { child ->
            if (child.name in blocks) child.text().tidy().takeIf(String::isNotBlank)
            else noteText(child).takeIf(String::isNotBlank)
        }
        return parts.joinToString("\n").ifBlank { node.text().tidy() }
    }

    private class Node(
        val name: String,
        val attrs: Map<String, String>,
    ) {
        /**
         * Holds child Nodes and text Strings in document order. Only these two types are ever
         * added.
         */
        val content = arrayListOf<Any>()
        /**
         * Recomputed on each access by filtering content, with text dropped.
         */
        val children: List<Node> get() = content.filterIsInstance<Node>()

        fun attr(name: String): String = attrs[name].orEmpty()

        fun text(): String = buildString {
            content.forEach { child ->
                when (child) {
                    is Node -> append(child.text())
                    is String -> append(child)
                }
            }
        }

        /**
         * Lazy depth-first pre-order search that also yields matches nested inside other matches.
         */
        fun descendants(name: String): Sequence<Node> = sequence {
            children.forEach { child ->
                if (child.name == name) yield(child)
                yieldAll(child.descendants(name))
            }
        }
    }

    private fun readXml(stream: InputStream, checkCancelled: () -> Unit): Node {
        val parser = Xml.newPullParser()
        // With namespace processing on, element and attribute names are local names, so "l:href"
        // is read as "href".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // DTD processing is turned off, and any DOCDECL token is rejected outright below.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
        parser.setInput(stream, null)
        val stack = ArrayDeque<Node>()
        var root: Node? = null
        var characters = 0L
        var events = 0
        var elements = 0
        while (true) {
            if (++events > 500_000) throw IllegalArgumentException("Слишком сложная структура FB2.")
            // Checks for cancellation once every 1024 tokens rather than on each one.
            if (events % 1024 == 0) checkCancelled()
            when (parser.nextToken()) {
                XmlPullParser.DOCDECL -> throw IllegalArgumentException("FB2 с DTD и внешними сущностями не поддерживается.")
                XmlPullParser.START_TAG -> {
                    // Limits total elements to 100000 and nesting depth to 64 open elements.
                    if (++elements > 100_000 || stack.size >= 64) {
                        throw IllegalArgumentException("Слишком сложная структура FB2.")
                    }
                    if (parser.name.length > 256 || parser.attributeCount > 64) {
                        throw IllegalArgumentException("Неверная структура FB2.")
                    }
                    val attributes = linkedMapOf<String, String>()
                    repeat(parser.attributeCount) { index ->
                        val name = parser.getAttributeName(index)
                        // Only this whitelist of attributes is stored. All others are dropped
                        // without checking their length.
                        if (name in setOf("id", "href", "type", "name", "content-type", "colspan", "rowspan")) {
                            val value = parser.getAttributeValue(index)
                            if (value.length > 1024) throw IllegalArgumentException("Слишком длинный идентификатор FB2.")
                            attributes[name] = value
                        }
                    }
                    val node = Node(parser.name, attributes)
                    if (stack.isEmpty()) {
                        val namespace = parser.namespace
                        val isFb2Namespace = namespace.isNullOrEmpty() ||
                            parser.namespace == "http://www.gribuser.ru/xml/fictionbook/2.0"
                        // The top-level element must be in no namespace or in the FB2 namespace. A
                        // second top-level element also fails, because root is already set.
                        root = node.takeIf { root == null && isFb2Namespace }
                            ?: throw IllegalArgumentException("Выберите книгу в формате FB2.")
                    } else {
                        stack.last().content.add(node)
                    }
                    stack.addLast(node)
                }
                XmlPullParser.TEXT,
                XmlPullParser.CDSECT,
                XmlPullParser.ENTITY_REF,
                XmlPullParser.IGNORABLE_WHITESPACE,
                -> {
                    // An entity reference the parser cannot resolve yields null text and is
                    // rejected.
                    val text = parser.text ?: throw IllegalArgumentException("В FB2 неизвестная XML-сущность.")
                    characters += text.length
                    if (characters > MAX_TEXT) throw IllegalArgumentException("Текст FB2 слишком большой.")
                    // Blank text is kept only inside paragraph-like elements and titles.
                    if (stack.isNotEmpty() && (text.isNotBlank() || stack.any { it.name in blocks || it.name == "title" })) {
                        stack.last().content.add(text)
                    }
                }
                XmlPullParser.END_TAG -> stack.removeLast()
                XmlPullParser.END_DOCUMENT -> {
                    if (stack.isNotEmpty()) throw IllegalArgumentException("Файл FB2 не дочитан до конца.")
                    // Reaching the end with tags still open means truncated input, and no element
                    // at all means an empty file.
                    return root ?: throw IllegalArgumentException("Файл FB2 пустой.")
                }
            }
        }
    }

    /**
     * Collapses every whitespace run to one space and trims both ends.
     */
    private fun String.tidy(): String = replace(Regex("\\s+"), " ").trim()
}
