/*
 * Builds a versioned JSON delta body from file positions, book progress, library shelves and
 * account values, then shrinks it until its UTF-8 size fits a byte limit. prepareSyncDelta calls
 * body() on the current delta and measures the serialized text. If it is too large, it swaps in
 * smaller(), which cuts every part to about half. This repeats until the body fits or halving no
 * longer changes the delta. Each data key gets a timestamp in keyMeta, and library tombstones go
 * into a separate removals object keyed by shelf wire key.
 */
@file:JvmName("StateSyncDeltaKt")

package ru.dorvolia.android.player.sync

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.library.LibrarySyncState
import ru.dorvolia.android.data.library.libraryWireKeys
import ru.dorvolia.android.data.library.toWire
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.sync.AccountValue
import ru.dorvolia.android.player.FilePosition

/** Часть состояния для синхронизации, упаковываемая в delta-тело. */
internal data class StateSyncDelta(
    val positions: Map<Long, FilePosition>,
    val books: Map<Long, ReaderProgress>,
    val library: LibrarySyncState,
    val account: List<AccountValue>,
) {
    fun body(): JSONObject {
        val data = JSONObject()
        val keyMeta = JSONObject()
        // Positions and books are each stored as a JSON string of an object keyed by id, not as a
        // nested object. An empty map writes no key at all.
        if (positions.isNotEmpty()) {
            data.put(
                "dorvolia_file_positions",
                JSONObject().also { encoded ->
                    positions.forEach { (recordingId, position) ->
                        encoded.put(recordingId.toString(), position.toJson())
                    }
                }.toString(),
            )
        }
        if (books.isNotEmpty()) {
            data.put(
                "dorvolia_book_progress",
                JSONObject().also { encoded ->
                    books.forEach { (workId, progress) ->
                        encoded.put(workId.toString(), progress.toJson())
                    }
                }.toString(),
            )
        }
        // Every shelf that has items or removals gets a data entry; a shelf with only removals
        // gets "[]". getValue throws if a shelf has no wire key.
        val removalsByShelf = JSONObject()
        (library.items.keys + library.removals.keys).forEach { shelf ->
            val shelfKey = libraryWireKeys.getValue(shelf)
            data.put(
                shelfKey,
                JSONArray().also { items ->
                    library.items[shelf].orEmpty().forEach { item ->
                        items.put(item.toWire())
                    }
                }.toString(),
            )
            val removals = JSONObject()
            // Epoch millis become ISO-8601 text, for example 0 becomes "1970-01-01T00:00:00Z".
            library.removals[shelf].orEmpty().forEach { (id, removedAt) ->
                removals.put(id, Instant.ofEpochMilli(removedAt).toString())
            }
            if (removals.length() > 0) {
                removalsByShelf.put(shelfKey, removals)
            }
        }
        // Only the keys written so far (positions, books, shelves) are stamped with the current
        // time here; account keys get their own stamps below.
        val dataKeys = data.keys()
        while (dataKeys.hasNext()) {
            keyMeta.put(dataKeys.next(), Instant.now().toString())
        }
        val compactObjects = setOf(
            "dorvolia_work_ratings",
            "dorvolia_pdf_progress",
            "dorvolia_saved_items",
        )
        // A later account value with the same key overwrites an earlier one in both data and
        // keyMeta.
        account.filter { it.key !in compactObjects }.forEach { value ->
            keyMeta.put(value.key, Instant.ofEpochMilli(value.updatedAt).toString())
            data.put(value.key, value.body)
        }
        // Values under a compact key are merged into one object keyed by value id; each body must
        // parse as a JSON object, or JSONObject throws.
        compactObjects.forEach { key ->
            val values = account.filter { it.key == key }
            if (values.isEmpty()) return@forEach
            data.put(
                key,
                JSONObject().also { encoded ->
                    values.forEach { value -> encoded.put(value.id, JSONObject(value.body)) }
                }.toString(),
            )
            keyMeta.put(key, Instant.now().toString())
        }
        return JSONObject()
            .put("v", 2)
            .put("delta", true)
            .put("data", data)
            .put("keyMeta", keyMeta)
            .put("removals", removalsByShelf)
    }

    /** Возвращает копию, в которой каждая часть урезана примерно вдвое. */
    fun smaller(): StateSyncDelta {
        // Never returns zero, so 5 becomes 2 and 1 stays 1; take(1) on an empty part still yields
        // an empty part.
        fun half(size: Int): Int = (size / 2).coerceAtLeast(1)

        // Candidates list item pairs first, then tombstones. With 3 items and 2 tombstones, the
        // first 2 kept are both items. Shelves stay as keys even when emptied.
        val candidates = buildList {
            library.items.forEach { (shelf, values) ->
                values.forEach { add(shelf to it.id) }
            }
            library.removals.forEach { (shelf, values) ->
                values.keys.forEach { add(shelf to it) }
            }
        }
        val retained = candidates.distinct().take(half(candidates.distinct().size)).toSet()
        return copy(
            positions = positions.entries.take(half(positions.size)).associate { it.toPair() },
            books = books.entries.take(half(books.size)).associate { it.toPair() },
            library = LibrarySyncState(
                items = library.items.mapValues { (shelf, values) ->
                    values.filter { shelf to it.id in retained }
                },
                removals = library.removals.mapValues { (shelf, tombstones) ->
                    tombstones.filter { shelf to it.key in retained }
                },
            ),
            account = account.take(half(account.size)),
        )
    }
}

/** Уменьшает delta, пока его тело не уложится в maxBytes; null, если уменьшать уже некуда. */
internal fun prepareSyncDelta(
    initial: StateSyncDelta,
    maxBytes: Int = 1_800_000,
): PreparedSyncDelta? {
    var delta = initial
    while (true) {
        val body = delta.body()
        // The limit counts UTF-8 bytes, so a Cyrillic character counts as 2.
        if (body.toString().toByteArray(Charsets.UTF_8).size <= maxBytes) {
            return PreparedSyncDelta(delta = delta, body = body)
        }
        val smaller = delta.smaller()
        // An equal result means every part is already down to one element or none, so the body
        // cannot shrink further.
        if (smaller == delta) return null
        delta = smaller
    }
}
