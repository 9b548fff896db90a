/*
 * Converts library shelves, the rail order and browsing history to and from a versioned JSON
 * document. write streams every shelf in pages through the caller's items callback and cleans URLs
 * and item metadata as it writes. visit reads the same layout with a streaming JsonReader. It
 * enforces token types, length caps, required fields and a single occurrence of each known
 * top-level key, and passes each item and history entry to the callbacks as soon as it is parsed.
 * Any violation throws CollectionFileException, and the returned Summary holds the item count and
 * the completed rail order.
 */
package ru.dorvolia.android.data.library

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.history.excludedHistoryKinds
import ru.dorvolia.android.data.history.isHistoryContent

object CollectionsJson {
    /**
     * The format marker is written as "format" and must match exactly on read, together with
     * version 1.
     */
    private const val FORMAT = "dorvolia-collections"

    suspend fun write(output: OutputStream, order: List<MineRail>, history: List<HistoryEntry>, items: suspend (LibraryShelf, LibraryItem?) -> List<LibraryItem>) {
        JsonWriter(BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))).use { json ->
            json.setIndent("  ")
            json.beginObject().name("format").value(FORMAT).name("version").value(1L)
            json.name("order").beginArray(); order.forEach { json.value(it.name) }; json.endArray()
            json.name("collections").beginArray()
            LibraryShelf.entries.forEach { shelf ->
                var after: LibraryItem? = null
                // Pages are fetched with the last item of the previous batch as the cursor,
                // starting from null, until a batch comes back empty. For example, batches of 3, 2
                // and 0 items make three calls and write five items.
                do { val batch = items(shelf, after); batch.forEach { writeItem(json, it) }; after = batch.lastOrNull() } while (after != null)
            }
            json.endArray()
            json.name("history").beginArray()
            // Only entries that pass isHistoryContent are written. URLs that publicUrl rejects are
            // written as JSON null instead of being dropped.
            history.filter(HistoryEntry::isHistoryContent).forEach { json.beginObject().name("kind").value(it.kind.name).name("id").value(it.id).name("title").value(it.title).name("subtitle").value(it.subtitle).name("imageUrl").value(publicUrl(it.imageUrl)).name("workId").value(it.workId).name("fileId").value(it.fileId).name("url").value(publicUrl(it.url)).name("visitedAt").value(it.visitedAt).endObject() }
            json.endArray().endObject()
        }
    }

    private fun writeItem(json: JsonWriter, item: LibraryItem) {
        json.beginObject().name("shelf").value(item.shelf.name).name("id").value(item.id).name("title").value(item.title)
            .name("subtitle").value(item.subtitle).name("imageUrl").value(publicUrl(item.imageUrl)).name("workId").value(item.workId).name("kind").value(item.kind)
            .name("addedAt").value(item.addedAt).name("sourceUrl").value(publicUrl(item.sourceUrl))
        // A missing or unparsable syncJson gives an empty object, so every item still gets a
        // "meta" object, possibly empty.
        val meta = runCatching { JSONObject(item.syncJson ?: "{}") }.getOrDefault(JSONObject())
        json.name("meta").beginObject()
        // Only real JSON booleans are copied. A string such as "true" is left out.
        listOf("hasAudio", "hasVideo", "hasBook").forEach { if (meta.opt(it) is Boolean) json.name(it).value(meta.getBoolean(it)) }
        // At most the first 16 entries are examined. Non-strings and strings over 64 chars are
        // skipped, which matches the caps that record enforces on read.
        meta.optJSONArray("formats")?.let { formats -> json.name("formats").beginArray(); for (i in 0 until formats.length().coerceAtMost(16)) (formats.opt(i) as? String)?.takeIf { it.length <= 64 }?.let { json.value(it) }; json.endArray() }
        json.endObject().endObject()
    }

    suspend fun visit(input: InputStream, onItem: suspend (LibraryItem) -> Unit = {}, onHistory: suspend (HistoryEntry) -> Unit = {}): Summary {
        var format: String? = null
        var version = 0
        var count = 0
        // Holds the known top-level keys already read, so a second occurrence of any of them
        // rejects the file.
        val seen = LinkedHashSet<String>()
        val order = mutableListOf<MineRail>()
        val boundaries = CollectionTokenReader(BufferedReader(InputStreamReader(input, Charsets.UTF_8)))
        JsonReader(boundaries).use { json ->
            json.beginObject()
            while (json.hasNext()) {
                val key = text(json, 64, boundaries)
                // Unknown top-level keys are not tracked and may repeat; they are skipped below.
                if (key in setOf("format", "version", "order", "collections", "history")) valid(seen.add(key))
                when (key) {
                    "format" -> format = text(json, 64, boundaries)
                    "version" -> version = json.nextInt()
                    "collections" -> json.beginArray().also {
                        while (json.hasNext()) {
                            val row = record(json, boundaries)
                            val item = LibraryItem(
                                shelf = enumValue<LibraryShelf>(required(row, "shelf")), id = required(row, "id"), title = required(row, "title"), subtitle = row.text("subtitle"),
                                imageUrl = url(row, "imageUrl"), workId = positive(row, "workId"), kind = row.text("kind"),
                                addedAt = row.optLong("addedAt").coerceAtLeast(0L), sourceUrl = url(row, "sourceUrl"), syncJson = row.optJSONObject("meta")?.toString(),
                            )
                            // onItem runs before later records are read, so a file that fails
                            // further on has already delivered some items.
                            onItem(item); count++
                        }
                        json.endArray()
                    }
                    "history" -> json.beginArray().also {
                        while (json.hasNext()) {
                            val row = record(json, boundaries)
                            val kind = enumValue<HistoryKind>(required(row, "kind"))
                            // These two kinds are skipped silently before the excludedHistoryKinds
                            // check, so they never reject the file. Any other excluded kind does.
                            if (kind == HistoryKind.CAMPAIGN || kind == HistoryKind.DONATION) continue
                            valid(kind !in excludedHistoryKinds)
                            val entry = HistoryEntry(
                                kind = kind, id = required(row, "id"), title = required(row, "title"), subtitle = row.text("subtitle"),
                                imageUrl = url(row, "imageUrl"), workId = positive(row, "workId"),
                                fileId = positive(row, "fileId"), url = url(row, "url"), visitedAt = row.optLong("visitedAt").coerceIn(0L, System.currentTimeMillis()),
                            )
                            if (entry.isHistoryContent()) onHistory(entry)
                        }
                        json.endArray()
                    }
                    "order" -> json.beginArray().also { while (json.hasNext()) {
                        // The list can hold no more than MineRail.entries.size names. Together
                        // with the duplicate check below, each rail appears at most once.
                        valid(order.size < MineRail.entries.size)
                        enumValue<MineRail>(text(json, 64, boundaries)).also { valid(it !in order); order += it }
                    }; json.endArray() }
                    else -> json.skipValue()
                }
            }
            // Nothing may follow the root object.
            json.endObject(); valid(json.peek() == JsonToken.END_DOCUMENT)
        }
        // Checked only after the whole stream is read, so a wrong format or version is found after
        // the callbacks have run. "format" and "version" may appear in any position.
        valid(format == FORMAT && version == 1 && seen.containsAll(listOf("collections", "history", "order")))
        return Summary(count, completeMineRailOrder(order))
    }

    data class Summary(val itemCount: Int, val order: List<MineRail>)

    /**
     * Copies only whitelisted keys into a JSONObject. JSON null values are dropped as if absent,
     * numeric fields must be JSON numbers, and unknown keys are skipped.
     */
    private fun record(json: JsonReader, boundaries: CollectionTokenReader) = JSONObject().also { row ->
        json.beginObject()
        while (json.hasNext()) {
            val key = text(json, 64, boundaries)
            if (json.peek() == JsonToken.NULL) { json.nextNull(); continue }
            when (key) {
                "shelf", "kind" -> row.put(key, text(json, 64, boundaries))
                "id", "sourceUrl" -> row.put(key, text(json, 2048, boundaries))
                "subtitle", "title" -> row.put(key, text(json, 500, boundaries))
                "imageUrl", "url" -> row.put(key, text(json, 2048, boundaries))
                "workId", "fileId", "addedAt", "visitedAt" -> { valid(json.peek() == JsonToken.NUMBER); row.put(key, json.nextLong()) }
                "meta" -> JSONObject().also { meta ->
                    json.beginObject()
                    while (json.hasNext()) {
                        val name = text(json, 64, boundaries)
                        // "formats" may hold at most 16 strings of up to 64 chars each, the same
                        // limits write applies.
                        when (name) { "hasAudio", "hasVideo", "hasBook" -> meta.put(name, json.nextBoolean())
                            "formats" -> JSONArray().also { formats -> json.beginArray(); while (json.hasNext()) { valid(formats.length() < 16); formats.put(text(json, 64, boundaries)) }; json.endArray(); meta.put(name, formats) }
                            else -> json.skipValue() }
                    }; json.endObject(); row.put(key, meta) }
                else -> json.skipValue()
            }
        }
        json.endObject()
    }

    /**
     * tokens.boundary() is called before each string or name token is read. Any other token type,
     * or a value longer than max, rejects the file.
     */
    private fun text(json: JsonReader, max: Int, tokens: CollectionTokenReader): String {
        tokens.boundary()
        valid(json.peek() == JsonToken.STRING || json.peek() == JsonToken.NAME)
        val value = if (json.peek() == JsonToken.NAME) json.nextName() else json.nextString()
        valid(value.length <= max)
        return value
    }

    /**
     * optString returns an empty string for a missing key, so an absent value and a blank value
     * both reject.
     */
    private fun required(row: JSONObject, key: String) = row.optString(key).also { valid(!it.isBlank()) }

    /**
     * A missing key, a JSON null and a blank string all give null.
     */
    private fun JSONObject.text(name: String) = if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)
    /**
     * An absent value gives null, but a present one must be above zero. A workId of 0 rejects the
     * file.
     */
    private fun positive(row: JSONObject, key: String) = if (row.isNull(key)) null else row.getLong(key).also { valid(it > 0L) }
    private fun url(row: JSONObject, key: String) = row.text(key)?.also { valid(publicUrl(it) == it) }
    /**
     * Names must match exactly, including case. The same message is used for all three enum types.
     */
    private inline fun <reified T : Enum<T>> enumValue(name: String) = enumValues<T>().firstOrNull { it.name == name } ?: throw CollectionFileException("Неподдерживаемый вид ленты в файле.")
    private fun valid(value: Boolean) { if (!value) throw CollectionFileException("Файл коллекций повреждён или имеет неподдерживаемый формат.") }

    // Site-relative paths pass as is; absolute URLs must be http(s) with a host and no user info.
    private fun publicUrl(raw: String?): String? {
        if (raw == null) return null
        // A value starting with "//" is not treated as a path. It goes through URI parsing, has no
        // scheme there, and is refused. Parse exceptions count as refusal.
        val allowed = (raw.startsWith('/') && !raw.startsWith("//")) || runCatching {
            val uri = URI(raw)
            uri.scheme in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)
        return if (allowed) raw else null
    }
}
