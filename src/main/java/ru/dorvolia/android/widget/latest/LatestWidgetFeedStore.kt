/*
 * Keeps a cached list of feed entries and one state row per widget in a local database, and runs
 * every call on the IO dispatcher. start rebuilds a widget's list from fresh snapshots unless its
 * source set and content hash are unchanged. append adds later pages only while the caller's copy
 * of the state still matches the stored generation and version, so results loaded against an older
 * state are rejected. Every state write except a rebuild increments version, which is what makes
 * those rejections happen. Per-source paging offsets are stored as a JSON object string and read
 * back with offsets.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import ru.dorvolia.android.data.home.HomePublicationSection

private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

class LatestWidgetFeedStore(context: Context) {
    private val database = LatestWidgetFeedDatabase.open(context)
    private val dao = database.feeds()

    suspend fun state(id: Int): LatestFeedState? = io { dao.state(id) }

    suspend fun count(id: Int): Int = io { dao.count(id) }

    suspend fun row(
        id: Int,
        ordinal: Int,
    ): LatestFeedEntry? = io { dao.row(id, ordinal) }

    suspend fun page(
        id: Int,
        start: Int,
        limit: Int = 10,
    ): List<LatestFeedEntry> =
        io {
            // A negative start reads from 0, and the page size is clamped to 1..30, so a limit of
            // 50 returns at most 30 rows.
            dao.page(id, start.coerceAtLeast(0), limit.coerceIn(1, 30))
        }

    suspend fun remove(ids: IntArray) =
        io {
            database.transaction {
                ids.forEach { id ->
                    dao.clearItems(id)
                    dao.clearState(id)
                }
            }
        }

    suspend fun redraw(id: Int) =
        io {
            database.transaction {
                // A widget with no stored state is left untouched, and null is returned from the
                // transaction.
                val current = dao.state(id) ?: return@transaction null
                dao.state(current.copy(version = current.version + 1))
            }
        }

    suspend fun anchor(id: Int, position: Int) =
        io {
            database.transaction {
                val current = dao.state(id) ?: return@transaction null
                val count = dao.count(id)
                // Clamps to the last existing ordinal; when the count is 0 the upper bound becomes
                // 0, which keeps the range valid. For example, count 5 and position 9 give 4.
                val next = position.coerceIn(0, (count - 1).coerceAtLeast(0))
                dao.state(current.copy(version = current.version + 1, anchor = next))
            }
        }

    suspend fun start(
        id: Int,
        options: LatestWidgetOptions,
        snapshots: List<LatestWidgetSnapshot>,
        force: Boolean = false,
    ) = io {
        val items = latestWidgetItems(snapshots)
        if (items.isEmpty()) return@io
        // The hash covers source, id, title and image URL of every item in order, so a change to
        // any of these or a reordering forces a rebuild, while changes to subtitle, url or date
        // alone do not.
        val head =
            digest(
                items.joinToString("\n") { item ->
                    "${item.source}:${item.id}:${item.title}:${item.imageUrl}"
                },
            )
        database.transaction {
            val current = dao.state(id)
            val sources = sourceKey(options.sources)
            // When the sources and hash are unchanged, the existing list is kept. A stored failure
            // flag is cleared only if no snapshot failed this time, and clearing it bumps version.
            if (!force && current?.sources == sources && current.head == head) {
                if (current.failed) {
                    if (snapshots.any { it.failed }) return@transaction
                    dao.state(current.copy(version = current.version + 1, failed = false))
                }
                return@transaction
            }
            // On a rebuild, ordinals restart at 0 and the generation gets a new UUID, so any
            // pending append made against the old list fails its generation check.
            dao.clearItems(id)
            items.forEachIndexed { index, item ->
                dao.insert(LatestFeedEntry.from(id = id, ordinal = index, item = item))
            }
            // Offsets are saved only for sources that report more data. Version resets to 0 and
            // anchor is not passed.
            dao.state(
                LatestFeedState(
                    widgetId = id,
                    sources = sources,
                    generation = UUID.randomUUID().toString(),
                    version = 0L,
                    head = head,
                    next = encodeOffsets(snapshots.filter { it.hasMore }.associate { it.source to it.nextOffset }),
                    failed = snapshots.any { it.failed },
                ),
            )
        }
    }

    suspend fun append(
        expected: LatestFeedState,
        items: List<LatestWidgetItem>,
        next: Map<HomePublicationSection, Int>,
        failed: Boolean,
        anchor: Int,
    ): Boolean =
        io {
            database.transaction {
                val current = dao.state(expected.widgetId)
                if (
                    current == null ||
                    current.generation != expected.generation ||
                    current.version != expected.version
                ) {
                    return@transaction false
                }
                // New entries take ordinals after the current count, and an entry whose key is
                // already stored is skipped without using an ordinal. For example, with count 10
                // and three items where the second is a duplicate, the ordinals are 10 and 11 and
                // written ends at 12.
                var written = dao.count(current.widgetId)
                items.forEach { item ->
                    val entry = LatestFeedEntry.from(id = current.widgetId, ordinal = written, item = item)
                    if (!dao.contains(current.widgetId, entry.key)) {
                        dao.insert(entry)
                        written++
                    }
                }
                // The anchor is clamped to the final row count in the same way as in anchor.
                dao.state(
                    current.copy(
                        version = current.version + 1,
                        next = encodeOffsets(next),
                        failed = failed,
                        anchor = anchor.coerceIn(0, (written - 1).coerceAtLeast(0)),
                    ),
                )
                true
            }
        }
}

/**
 * Sorting the names makes the key independent of set iteration order, so {B, A} and {A, B} both
 * give "A,B".
 */
fun sourceKey(sources: Set<HomePublicationSection>): String = sources.map { it.name }.sorted().joinToString(",")

fun offsets(state: LatestFeedState): Map<HomePublicationSection, Int> =
    runCatching {
        val value = JSONObject(state.next)
        HomePublicationSection.entries.mapNotNull { source ->
            val offset = value.optInt(source.name, -1)
            if (offset < 0) null else source to offset
        }.toMap()
    }.getOrDefault(emptyMap())

private fun encodeOffsets(values: Map<HomePublicationSection, Int>): String {
    val value = JSONObject()
    values.forEach { (source, offset) -> value.put(source.name, offset) }
    return value.toString()
}

/**
 * Returns the lowercase hex SHA-256 of the text's UTF-8 bytes.
 */
private fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
