/*
 * Refreshes the "latest" home-screen widgets in the background, loads further feed pages and
 * downloads cover artwork, all as WorkManager jobs. doWork picks a path from the input data: a
 * "moreId" goes to loadMore, a "coversId" goes to loadCovers, and anything else runs a full
 * refresh. A full refresh fetches the first page of every source, rebuilds each widget's feed and
 * then fetches covers. The companion Mutex lets only one run at a time touch the stores. The
 * companion functions enqueue the requests that carry these keys, and the worker checks generation
 * and offsets on arrival so that outdated requests end as success without changing anything.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.data.network.ApiResult

internal class LatestWidgetWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * Cancellation is rethrown so that WorkManager sees the stop. Any other exception retries
     * while runAttemptCount is 0 or 1, which allows three attempts in all, and fails after that.
     */
    override suspend fun doWork(): Result = try {
        mutex.withLock {
            val context = applicationContext
            val ids = LatestWidgetProvider.ids(context)
            if (ids.isEmpty()) return@withLock Result.success()
            val moreId = inputData.getInt("moreId", -1)
            // "moreId" is checked before "coversId", so a request carrying both keys loads more
            // items.
            if (moreId >= 0) return@withLock loadMore(context, moreId)
            val coversId = inputData.getInt("coversId", -1)
            if (coversId >= 0) return@withLock loadCovers(context, coversId)
            val options = LatestWidgetStore(context)
            val feeds = LatestWidgetFeedStore(context)
            // Every widget is drawn again before any network call is made.
            ids.forEach { id -> LatestWidgetRenderer.update(context, id, options, true, true) }
            // distinct makes a source shared by several widgets load only once.
            val sources = ids.flatMap { id -> options.options(id).sources }.distinct()
            // Pages load concurrently at offset 0. map runs over every result before any is
            // checked, so each success is written and each failure is marked. failed is true if at
            // least one source failed.
            val failed = coroutineScope {
                sources.map { source -> async { source to HomePublicationClient().loadPublications(source, 0) } }
                    .awaitAll()
                    .map { (source, result) ->
                        when (result) {
                            is ApiResult.Success -> {
                                options.write(source, result.value)
                                false
                            }
                            is ApiResult.Failure -> {
                                options.markFailed(source)
                                true
                            }
                        }
                    }
                    .any { it }
            }
            // The widget ids are read again because widgets may have been removed while the pages
            // loaded.
            LatestWidgetProvider.ids(context).forEach { id ->
                val selected = options.options(id)
                val snapshots = selected.sources.mapNotNull { options.read(it) }
                // A missing "resetId" defaults to the current id, so it matches every widget. For
                // example, refresh(force = true) resets all feeds, while refresh(force = true,
                // resetId = 5) resets only widget 5.
                val reset = inputData.getBoolean("force", false) && inputData.getInt("resetId", id) == id
                feeds.start(id, selected, snapshots, reset)
                LatestWidgetRenderer.update(context, id, options)
            }
            // Only widgets with covers enabled contribute, up to 30 image URLs each. The URLs are
            // then deduplicated across widgets and capped at 30 in total.
            val covers = LatestWidgetProvider.ids(context).flatMap { id ->
                val selected = options.options(id)
                if (!selected.covers) return@flatMap emptyList<String>()
                latestWidgetItems(selected.sources.mapNotNull { options.read(it) }).take(30).mapNotNull { it.imageUrl }
            }.distinct().take(30)
            if (fetchArtwork(context, covers)) LatestWidgetProvider.ids(context).forEach { feeds.redraw(it) }
            LatestWidgetProvider.ids(context).forEach { id -> LatestWidgetRenderer.update(context, id, options, preserveScroll = true) }
            // A failed source allows up to two retries. Errors in the stores or the renderer are
            // caught by the outer handler instead.
            if (failed && runAttemptCount < 2) Result.retry() else Result.success()
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        if (runAttemptCount < 2) Result.retry() else Result.failure()
    }

    /**
     * A request that no longer matches the stored state returns success, so the work is dropped
     * rather than retried.
     */
    private suspend fun loadMore(context: Context, id: Int): Result {
        if (id !in LatestWidgetProvider.ids(context)) return Result.success()
        val options = LatestWidgetStore(context)
        val feeds = LatestWidgetFeedStore(context)
        val state = feeds.state(id) ?: return Result.success()
        // generation and next must equal the values captured when the request was made; otherwise
        // the feed was rebuilt, or this page was already appended.
        if (state.generation != inputData.getString("generation") || state.next != inputData.getString("next")) return Result.success()
        if (sourceKey(options.options(id).sources) != state.sources) return Result.success()
        val offsets = offsets(state)
        // An empty offset map means no source has further pages.
        if (offsets.isEmpty()) return Result.success()
        val nextOffsets = offsets.toMutableMap()
        val pages = coroutineScope {
            offsets.map { (source, offset) ->
                async { source to HomePublicationClient().loadPublications(source, offset) }
            }.awaitAll()
        }
        // failed is set both by a Failure and by a Success whose page comes back null from
        // latestPublicationPage.
        var failed = false
        val snapshots = pages.mapNotNull { (source, result) ->
            when (result) {
                is ApiResult.Failure -> {
                    failed = true
                    null
                }
                is ApiResult.Success -> latestPublicationPage(source, result.value, offsets.getValue(source)).also { page ->
                    if (page != null) {
                        // A source with no further pages is removed from nextOffsets, so a later
                        // loadMore no longer asks it.
                        if (page.hasMore) nextOffsets[source] = page.nextOffset else nextOffsets.remove(source)
                    } else {
                        failed = true
                    }
                }
            }
        }
        // These checks run again after the network calls, because the widget or its sources may
        // have changed in the meantime.
        if (id !in LatestWidgetProvider.ids(context)) return Result.success()
        if (sourceKey(options.options(id).sources) != state.sources) return Result.success()
        val items = latestWidgetItems(snapshots)
        // An empty page keeps the stored anchor; otherwise the anchor requested by the widget is used.
        val anchor = if (items.isEmpty()) state.anchor else inputData.getInt("anchor", 0)
        val updated = feeds.append(state, items, nextOffsets, failed, anchor)
        // When append reports no change, nothing is redrawn and no covers are fetched.
        if (!updated) return Result.success()
        LatestWidgetRenderer.update(context, id, options)
        if (!options.options(id).covers) return Result.success()
        val covers = items.mapNotNull { it.imageUrl }
        if (!fetchArtwork(context, covers)) return Result.success()
        feeds.redraw(id)
        LatestWidgetRenderer.update(context, id, options, preserveScroll = true)
        return Result.success()
    }

    /**
     * Fetches every URL concurrently and returns true if at least one fetch returned true. An
     * empty list gives false.
     */
    private suspend fun fetchArtwork(context: Context, urls: List<String>): Boolean = coroutineScope {
        val artwork = LatestWidgetArtwork(context)
        urls.map { url -> async { artwork.fetch(url) } }
            .awaitAll()
            .fold(false) { changed, response -> response or changed }
    }

    /**
     * Fetches covers for the 30-item page that begins at "start" and redraws the widget if any
     * cover changed.
     */
    private suspend fun loadCovers(context: Context, id: Int): Result {
        if (id !in LatestWidgetProvider.ids(context)) return Result.success()
        val feeds = LatestWidgetFeedStore(context)
        val state = feeds.state(id) ?: return Result.success()
        val options = LatestWidgetStore(context)
        if (state.generation != inputData.getString("generation")) return Result.success()
        if (!options.options(id).covers) return Result.success()
        val start = inputData.getInt("start", 0)
        // A mismatch means the anchor has moved to a different page since the request was made.
        if (collectionStart(state.anchor) != start) return Result.success()
        val covers = feeds.page(id, start, 30).mapNotNull { it.imageUrl }
        if (fetchArtwork(context, covers)) {
            // The state is read again after fetching, and the widget is redrawn only if no new
            // generation has replaced it.
            val current = feeds.state(id)
            if (current?.generation == state.generation) {
                feeds.redraw(id)
                LatestWidgetRenderer.update(context, id, options, preserveScroll = true)
            }
        }
        val artwork = LatestWidgetArtwork(context)
        // Covers that still cannot be read trigger up to two retries, then the work ends as
        // success anyway.
        return if (covers.any { artwork.read(it) == null }) {
            if (runAttemptCount < 2) Result.retry() else Result.success()
        } else Result.success()
    }

    companion object {
        // Serializes all runs of this worker.
        private val mutex = Mutex()
        private const val IMMEDIATE = "latest-widget-refresh"
        private const val PERIODIC = "latest-widget-periodic"

        /**
         * KEEP leaves an existing hourly schedule in place instead of restarting its period.
         */
        internal fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<LatestWidgetWorker>(1, TimeUnit.HOURS).build(),
            )
        }

        internal fun refresh(
            context: Context,
            force: Boolean = false,
            resetId: Int? = null,
        ) {
            // "resetId" is written only when given, so the worker's default then matches every
            // widget.
            val input = workDataOf("force" to force)
                .let { arguments ->
                    if (resetId == null) arguments else Data.Builder().putAll(arguments).putInt("resetId", resetId).build()
                }
            // REPLACE makes a new refresh cancel any pending or running refresh with the same
            // name.
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<LatestWidgetWorker>()
                    .setInputData(input)
                    .build(),
            )
        }

        internal fun cancel(context: Context) {
            // Only these two names are cancelled; more and covers work use names specific to each
            // widget.
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE)
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }

        /**
         * APPEND_OR_REPLACE chains requests for one widget so they run in order, and starts a new
         * chain if the previous one failed or was cancelled.
         */
        internal fun more(context: Context, state: LatestFeedState, anchor: Int) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "latest-widget-more-${state.widgetId}",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<LatestWidgetWorker>()
                    .setInputData(
                        workDataOf(
                            "moreId" to state.widgetId,
                            "generation" to state.generation,
                            "next" to state.next,
                            "anchor" to anchor,
                        ),
                    )
                    .build(),
            )
        }

        internal fun covers(context: Context, state: LatestFeedState) {
            val start = collectionStart(state.anchor)
            val request = OneTimeWorkRequestBuilder<LatestWidgetWorker>()
                .setInputData(workDataOf("coversId" to state.widgetId, "generation" to state.generation, "start" to start))
                .addTag("latest-widget-covers-${state.widgetId}")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // The unique name includes start, and KEEP ignores a repeat request for the same page
            // while one is still pending. The request needs a network connection before it runs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "latest-widget-covers-${state.widgetId}-$start",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
