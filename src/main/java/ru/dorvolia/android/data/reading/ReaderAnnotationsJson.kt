/*
 * Reads and writes the reader-annotations export format as a stream. visitRecords walks the
 * top-level object, turns each element of items into a size-limited JSONObject through readObject,
 * and checks format and version only once the whole object has been read. visitSuspending builds
 * on it by validating each record's source and converting only fb2 records. write emits version 3
 * and fills items page by page, and writeObject copies each JSONObject into the writer.
 */
package ru.dorvolia.android.data.reading

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

object ReaderAnnotationsJson {
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    const val MAX_BYTES = 32L * 1024L * 1024L

    suspend fun visitSuspending(input: InputStream, onItem: suspend (ReaderAnnotation) -> Unit) {
        visitRecords(input) { item ->
            require(item.optString("source", "fb2") in setOf("fb2", "pdf", "bible"))
            // pdf and bible records pass validation but are skipped.
            if (item.optString("source", "fb2") == "fb2") onItem(ReaderAnnotation.fromJson(item))
        }
    }

    suspend fun visitRecords(input: InputStream, onItem: suspend (JSONObject) -> Unit) {
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.isLenient = false
            val names = mutableSetOf<String>()
            var format: String? = null
            var version: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Every key is recorded, so a repeat fails here and the final check can confirm
                // that items appeared.
                require(names.add(name)) { "Повтор поля файла" }
                when (name) {
                    "format" -> format = reader.nextString()
                    "version" -> {
                        require(reader.peek() == JsonToken.NUMBER)
                        // nextString returns the number's text, so 3 becomes "3" for the set check
                        // below.
                        version = reader.nextString()
                    }
                    "items" -> {
                        reader.beginArray()
                        // Items reach onItem as soon as they are parsed, so earlier items may
                        // already be handled when a later check fails.
                        while (reader.hasNext()) onItem(readObject(reader, 0))
                        reader.endArray()
                    }
                    else -> error("Неизвестное поле файла")
                }
            }
            reader.endObject()
            // Runs after items are consumed because format and version may follow items in the
            // object; END_DOCUMENT rejects trailing content.
            require(
                reader.peek() == JsonToken.END_DOCUMENT &&
                    format == "dorvolia-reader-annotations" &&
                    version in setOf("1", "2", "3", "4") &&
                    "items" in names
            ) { "Неподдерживаемый формат закладок и цитат" }
        }
    }

    // Reads one record with bounded nesting, field count and value sizes.
    @Throws(IOException::class, JSONException::class)
    private fun readObject(reader: JsonReader, depth: Int): JSONObject {
        // The record itself is depth 0, so objects may nest two levels below it.
        require(depth <= 2)
        return JSONObject().also { output ->
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // Because length is checked before each put, a record holds at most 40 fields.
                require(key.length <= 64 && !output.has(key) && output.length() < 40)
                // Only strings, numbers, null and objects are accepted; arrays and booleans reach
                // the else branch and throw.
                val value: Any = when (reader.peek()) {
                    JsonToken.STRING -> reader.nextString().also { require(it.length <= 65_536) }
                    JsonToken.NUMBER -> reader.nextString().let { raw ->
                        require(raw.length <= 32)
                        // Integer text such as "42" stays a Long; text like "1.5" becomes a Double
                        // that must be finite.
                        raw.toLongOrNull() ?: raw.toDouble().also { require(it.isFinite()) }
                    }
                    JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
                    JsonToken.BEGIN_OBJECT -> readObject(reader, depth + 1)
                    else -> error("Недопустимое поле записи")
                }
                output.put(key, value)
            }
            reader.endObject()
        }
    }

    @Throws(IOException::class)
    suspend fun write(
        output: OutputStream,
        page: suspend (ReaderAnnotation?) -> List<ReaderAnnotation>
    ) {
        JsonWriter(OutputStreamWriter(output, Charsets.UTF_8)).use { writer ->
            writer.beginObject()
                .name("format").value("dorvolia-reader-annotations")
                .name("version").value(3L)
                .name("items").beginArray()
            // A null cursor requests the first page. The loop stops only when page returns an
            // empty list, so the final call always yields nothing.
            var cursor: ReaderAnnotation? = null
            do {
                val items = page(cursor)
                items.forEach { writeObject(writer, it.toJson()) }
                cursor = items.lastOrNull()
            } while (cursor != null)
            writer.endArray().endObject()
        }
    }

    internal fun writeObject(writer: JsonWriter, value: JSONObject) {
        writer.beginObject()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            writer.name(key)
            // Values that are neither objects, numbers nor NULL are written as their toString
            // text, so a boolean becomes a string.
            when (val item = value.get(key)) {
                is JSONObject -> writeObject(writer, item)
                is Number -> writer.value(item)
                JSONObject.NULL -> writer.nullValue()
                else -> writer.value(item.toString())
            }
        }
        writer.endObject()
    }
}
