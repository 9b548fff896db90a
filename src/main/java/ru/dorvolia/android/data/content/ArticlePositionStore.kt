/*
 * Keeps a reading position per owner and article URL in a local database, normalizing each URL to
 * a canonical key before any read or write. A local save runs in a transaction that skips stale
 * timestamps, records the change with the sync source, calls the DAO's trim and then signals
 * `changes`. Values arriving through sync are checked and written under the same key scheme. All
 * database work runs on the IO dispatcher under one lock. The top-level helpers build the key and
 * turn list scroll state into a reading fraction.
 */
@file:JvmName("ArticlePositionStoreKt")

package ru.dorvolia.android.data.content

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import java.net.URI
import java.util.Locale

class ArticlePositionStore(
    context: Context,
    private val owner: () -> String = { "guest" },
) {
    private val database = ArticlePositionDatabase.open(context)
    private val dao = database.records()
    private val lock = Any()
    // The single extra buffer slot lets tryEmit succeed without suspending; if a signal is already
    // pending, another one is dropped, which loses nothing because signals carry no data.
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> = events.asSharedFlow()
    private fun json(value: ArticlePosition) = JSONObject()
        .put("index", value.index).put("offset", value.offset).put("progress", value.progress)
        .put("savedAt", value.savedAt)
    // Export maps each row of an owner to id "article_position:<url>", with a JSON body and
    // savedAt as the timestamp; import writes incoming values back, and the last lambda signals
    // listeners.
    internal val sync = SavedStateSource(database, database.savedSync(), "article_position", {
        dao.all(it).map { item ->
            SavedValue(
                "article_position:${item.url}",
                json(item.position).put("url", item.url).toString(),
                item.position.savedAt,
            )
        }
    }, { owner, value ->
        val url = value.id.removePrefix("article_position:")
        // A null body means the value was deleted remotely.
        if (value.body == null) dao.remove(owner, url) else {
            val data = JSONObject(value.body)
            val key0 = data.getString("url")
            val key = articlePositionKey(key0)
            require(url == key && key.startsWith("https://dorvolia.ru/"))
            // savedAt comes from the sync value's updatedAt, not from the body.
            val row = ArticlePosition(
                data.getInt("index"), data.getInt("offset"),
                value.updatedAt, data.getDouble("progress").toFloat(),
            )
            require(row.index >= 0 && row.offset >= 0 && row.progress.isFinite() && row.progress in 0f..1f)
            dao.put(ArticlePositionRecord(url, row, owner))
        }
    }, { events.tryEmit(Unit) })
    suspend fun load(url: String, owner: String = this.owner()): ArticlePosition? = io {
        dao.get(owner, articlePositionKey(url))?.position?.takeIf { it.index >= 0 && it.offset >= 0 }
    }

    suspend fun save(url: String, value: ArticlePosition, owner: String = this.owner()) = io {
        // A negative index or offset is ignored without error.
        if (value.index < 0 || value.offset < 0) return@io
        // NaN or infinite progress becomes 0, and other values are clamped, so 1.3 becomes 1.0.
        val row = value.copy(progress = value.progress.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f)
        val key = articlePositionKey(url)
        val changed = database.transaction {
            val old = dao.get(owner, key)
            // Last writer wins. With no row, MIN_VALUE lets any save through, and an equal
            // timestamp overwrites.
            if ((old?.position?.savedAt ?: Long.MIN_VALUE) > value.savedAt) return@transaction false
            dao.put(ArticlePositionRecord(key, row, owner))
            sync.changed(owner, key, json(row).put("url", key), row.savedAt)
            dao.trim()
            true
        }
        // The signal is sent only after the transaction commits a change.
        if (changed) events.tryEmit(Unit)
    }

    suspend fun progressSnapshot(): Map<String, Float> = io {
        dao.all(owner()).associate {
            it.url to (it.position.progress.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f)
        }
    }

    private suspend fun <T> io(block: () -> T) =
        withContext(Dispatchers.IO) { synchronized(lock) { block() } }
}

fun articlePositionKey(url: String) = try {
    val candidate = URI("https://dorvolia.ru").resolve(URI(url))
    val dorvoliaHosts = setOf("dorvolia.ru", "www.dorvolia.ru")
    val sameHost = candidate.host?.lowercase(Locale.ROOT) in dorvoliaHosts
    URI(
        "https".takeIf { sameHost } ?: candidate.scheme,
        "dorvolia.ru".takeIf { sameHost } ?: candidate.authority,
        candidate.path.orEmpty().trimEnd('/'), null, null,
    ).toString()
} catch (_: Exception) { url.take(2048) }

/**
 * Adds whole items to the partial item and divides by the total, so index 3, offset 50, itemSize
 * 100 and 10 items give 0.35. At the end with any scroll the result is 1. At the very top it is
 * computed normally.
 */
fun articleReadingFraction(
    index: Int,
    offset: Int,
    itemSize: Int,
    totalItems: Int,
    atEnd: Boolean,
) = when {
    totalItems <= 0 -> 0f
    atEnd && (index > 0 || offset > 0) -> 1f
    else -> (
        index.coerceAtLeast(0) +
            offset.coerceAtLeast(0).toFloat() / itemSize.coerceAtLeast(1)
        ).coerceAtMost(totalItems.toFloat()) / totalItems
}.coerceIn(0f, 1f)
