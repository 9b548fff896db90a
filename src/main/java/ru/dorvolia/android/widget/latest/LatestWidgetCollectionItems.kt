/*
 * Turns already-loaded feed entries into a fixed RemoteCollectionItems list for a widget. Each
 * entry becomes a row with a click fill-in intent, and its id is derived from a SHA-256 hash of
 * the entry key. Cover bitmaps are attached only while a shared memory budget lasts. A single
 * footer row with id Long.MIN_VALUE is appended when more rows exist beyond this page, when
 * offsets remain in the state, or when the last load failed.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import java.nio.ByteBuffer
import java.security.MessageDigest
import ru.dorvolia.android.R
import ru.dorvolia.android.widget.WidgetBounds
import ru.dorvolia.android.widget.WidgetLinks

const val COLLECTION_PAGE_SIZE = 30

/**
 * Rounds the anchor down to a page boundary, with negative anchors treated as 0; for example,
 * anchor 65 gives 65 / 30 * 30 = 60.
 */
fun collectionStart(anchor: Int): Int = anchor.coerceAtLeast(0) / COLLECTION_PAGE_SIZE * COLLECTION_PAGE_SIZE

/**
 * Takes the first 8 bytes of the digest as a big-endian Long, so the same key always yields the
 * same stable id.
 */
fun collectionItemId(key: String): Long = ByteBuffer.wrap(
    MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)),
).long

fun collection(
    context: Context,
    widgetId: Int,
    options: LatestWidgetOptions,
    state: LatestFeedState?,
    count: Int,
    bounds: WidgetBounds,
    entries: List<LatestFeedEntry>,
    images: Map<String, Bitmap>,
): RemoteViews.RemoteCollectionItems {
    // The two view types are an entry row and the footer produced by LatestWidgetRenderer.end.
    val builder = RemoteViews.RemoteCollectionItems.Builder()
        .setHasStableIds(true)
        .setViewTypeCount(2)
    val metrics = context.resources.displayMetrics
    // Total bitmap memory is capped at one full-screen ARGB_8888 image.
    var budget = metrics.widthPixels.toLong() * metrics.heightPixels * 4L
    entries.forEach { entry ->
        val artwork = images[entry.key]?.takeIf { it.allocationByteCount <= budget }
        budget -= (artwork?.allocationByteCount ?: 0).toLong()
        val row = LatestWidgetRenderer.row(context, options, entry.item(), artwork, bounds)
        row.setOnClickFillInIntent(
            R.id.latest_item_root,
            Intent().setData(WidgetLinks.materialData(widgetId, entry.url)),
        )
        builder.addItem(collectionItemId(entry.key), row)
    }
    // An empty list gets no footer at all.
    if (entries.isEmpty()) return builder.build()
    // For example, anchor 65 starts at 60; with 30 entries, 90 < count 100, so more rows follow.
    val hasMore = collectionStart(state?.anchor ?: 0) + entries.size < count
    when {
        hasMore -> builder.addItem(
            Long.MIN_VALUE,
            LatestWidgetRenderer.end(
                context,
                options,
                if (state?.failed == true) "Не удалось подгрузить. Повторить: ↓" else "Продолжение — по стрелке ↓",
            ),
        )
        // This branch is reached when no rows follow this page but the state still has offsets to
        // load.
        state?.let(::offsets)?.isNotEmpty() == true ->
            builder.addItem(
                Long.MIN_VALUE,
                LatestWidgetRenderer.end(
                    context,
                    options,
                    if (state?.failed == true) "Не удалось подгрузить. Повторить: ↓" else "Продолжение — по стрелке ↓",
                ),
            )
        state?.failed == true ->
            builder.addItem(
                Long.MIN_VALUE,
                LatestWidgetRenderer.end(
                    context,
                    options,
                    if (state?.failed == true) "Не удалось подгрузить. Повторить: ↓" else "Продолжение — по стрелке ↓",
                ),
            )
    }
    return builder.build()
}
