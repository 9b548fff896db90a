/*
 * Keeps per-book download state in a StateFlow map and sends start and cancel intents to
 * ReaderDownloadService. start records an active state before it launches the service, and update
 * replaces map entries, trims finished ones and reports a result once a book goes from active to
 * inactive.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry

class ReaderDownloads(private val context: Context) {
    private val mutable = MutableStateFlow<Map<Long, ReaderDownloadState>>(emptyMap())
    val state: StateFlow<Map<Long, ReaderDownloadState>> = mutable.asStateFlow()

    fun start(bookId: Long): Boolean {
        // Non-positive ids and books already marked active are refused, so one book is never
        // launched twice from here.
        if (bookId <= 0 || mutable.value[bookId]?.active == true) return false
        update(bookId, ReaderDownloadState())
        AppTelemetry.track(
            AnalyticsEvent.DOWNLOAD_QUEUE,
            AnalyticsProperties(content = AnalyticsContent.BOOK, contentId = bookId, count = 1),
        )
        return try {
            ContextCompat.startForegroundService(context, Intent(context, ReaderDownloadService::class.java).putExtra("bookId", bookId))
            true
        } catch (_: Exception) {
            // A failed launch leaves the book inactive with a user-facing message, which lets a
            // later start retry it.
            update(
                bookId,
                ReaderDownloadState(
                    active = false,
                    error = "Android не разрешил начать загрузку. Повторите на открытом экране.",
                ),
            )
            false
        }
    }

    internal fun update(id: Long, value: ReaderDownloadState) {
        // previous is read once before the loop, so the result event compares against the state
        // seen on entry.
        val previous = mutable.value[id]
        // Another thread may swap the map between the read and compareAndSet, so each pass
        // rebuilds next from a fresh read.
        while (true) {
            val current = mutable.value
            // Removing the id before adding it moves that id to the end of insertion order.
            val next = (current - id) + (id to value)
            // Keep at most 64 finished entries, dropping the oldest ones
            val completed = next.filterValues { !it.active }.keys
            // With 66 inactive entries, the first 2 inactive keys in insertion order are dropped;
            // active entries are never trimmed.
            val trimmed = if (completed.size > 64) next - completed.take(completed.size - 64) else next
            if (mutable.compareAndSet(current, trimmed)) {
                if (previous?.active == true && !value.active) AppTelemetry.track(
                    AnalyticsEvent.DOWNLOAD_RESULT,
                    AnalyticsProperties(content = AnalyticsContent.BOOK, contentId = id, success = value.complete),
                )
                return
            }
        }
    }

    /**
     * A null bookId is sent as 0L, and the cancel event is tracked only if startService did not
     * throw.
     */
    fun cancel(bookId: Long? = null): Boolean = try {
        context.startService(
            Intent(context, ReaderDownloadService::class.java)
                .setAction("ru.dorvolia.android.CANCEL_READER_DOWNLOADS")
                .putExtra("bookId", bookId ?: 0L),
        )
        AppTelemetry.track(
            AnalyticsEvent.DOWNLOAD_CANCEL,
            AnalyticsProperties(content = AnalyticsContent.BOOK, contentId = bookId),
        )
        true
    } catch (_: Exception) {
        false
    }
}
