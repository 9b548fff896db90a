/*
 * Serves widget list rows on demand from LatestWidgetFeedStore, one position at a time.
 * onDataSetChanged must run first; it reloads options, feed state and the row count, and re-arms
 * the load request. getCount adds a footer slot, and getViewAt uses that slot for the footer.
 * getViewAt also groups closely spaced position requests to choose an anchor, and asks requestMore
 * for the next page once scrolling nears the end. getItemId hashes row keys the same way as
 * collectionItemId, and the footer uses Long.MIN_VALUE, so ids agree with the collection built
 * elsewhere.
 */
package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import ru.dorvolia.android.R
import ru.dorvolia.android.widget.WidgetBounds
import ru.dorvolia.android.widget.WidgetLinks

class LatestWidgetFactory(
    private val context: Context,
    intent: Intent,
    private val requestMore: (LatestFeedState, Int) -> Unit = { state, reader ->
        LatestWidgetWorker.more(context, state, reader)
    },
) : RemoteViewsService.RemoteViewsFactory {
    // Falls back to -1 when the intent carries no widget id.
    private val widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        -1,
    )
    // Falls back to 300×340 when the intent carries no size extras.
    private val bounds = WidgetBounds(
        width = intent.getFloatExtra("width", 300f),
        height = intent.getFloatExtra("height", 340f),
    )
    private val feed = LatestWidgetFeedStore(context)
    private var options = LatestWidgetOptions()
    private var state: LatestFeedState? = null
    private var rows = 0
    private var requested = false
    private var batchStarted = 0L
    private var firstInBatch = 0

    override fun onCreate() = onDataSetChanged()

    override fun onDataSetChanged() {
        requested = false
        runBlocking {
            options = LatestWidgetStore(context).options(widgetId)
            // A stored state built for different sources is discarded, which leaves rows at 0.
            state = feed.state(widgetId)?.takeIf { it.sources == sourceKey(options.sources) }
            rows = if (state == null) 0 else feed.count(widgetId)
        }
    }

    override fun onDestroy() {
        state = null
        rows = 0
    }

    override fun getCount(): Int {
        // No footer is shown while there are no rows, even if the last load failed.
        val hasFooter = rows > 0 && (
            state?.let(::offsets)?.isNotEmpty() == true ||
                state?.failed == true
            )
        return rows + if (hasFooter) 1 else 0
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // count is getCount(), so the footer slot at rows is accepted here.
        if (position !in 0 until count) return null
        // Requests arriving within 500 ms form one batch; the earliest position anchors the next page.
        val now = SystemClock.elapsedRealtime()
        // For example, position 12 at t=0 and position 10 at t=200 give firstInBatch 10; a request
        // at t=800 starts a new batch.
        if (now - batchStarted > 500L) {
            batchStarted = now
            firstInBatch = position
        } else {
            firstInBatch = minOf(firstInBatch, position)
        }
        // Ask for more once the list is scrolled near its end.
        state?.takeIf {
            // requested is cleared when the data set is refreshed, so each load asks at most once.
            !requested && !it.failed && offsets(it).isNotEmpty() && position >= rows - 3
        }?.let { next -> requested = true
            // The anchor is clamped to the last row index, and to 0 when there are no rows; with
            // rows 30, a request is made from position 27 onward.
            requestMore(next, firstInBatch.coerceAtMost((rows - 1).coerceAtLeast(0)))
        }
        // Only the footer occupies the index equal to rows.
        if (position == rows) {
            return LatestWidgetRenderer.end(
                context,
                options,
                if (state?.failed == true) "Не удалось подгрузить. Повторить: ↓" else "Подгружаем ещё материалы…",
            )
        }
        // A position whose row cannot be read yields null.
        val entry = runBlocking { feed.row(widgetId, position) } ?: return null
        val artwork: Bitmap? = if (options.covers) runBlocking { LatestWidgetArtwork(context).read(entry.imageUrl) } else null
        return LatestWidgetRenderer.row(context, options, entry.item(), artwork, bounds).also { row ->
            row.setOnClickFillInIntent(
                R.id.latest_item_root,
                Intent().setData(WidgetLinks.materialData(widgetId, entry.url)),
            )
        }
    }

    override fun getLoadingView() =
        LatestWidgetRenderer.end(context, options, "Загружаем карточку…")

    override fun getViewTypeCount() = 2

    override fun getItemId(position: Int): Long {
        // The footer id equals the one collection uses for its footer.
        if (position == rows) return Long.MIN_VALUE
        // A missing row falls back to its position as the id.
        val key = runBlocking { feed.row(widgetId, position) }?.key ?: return position.toLong()
        return ByteBuffer.wrap(
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray()),
        ).long
    }

    override fun hasStableIds() = true
}
