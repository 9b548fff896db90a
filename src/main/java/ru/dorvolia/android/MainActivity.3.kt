package ru.dorvolia.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.analytics.trackIncomingAppLink
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.SiteLinks

private fun handleAppLink(
    context: Context,
    application: DorvoliaApplication,
    state: MutableState<Job?>,
    url: String,
) {
    trackIncomingAppLink(context, url, false)
    // Any running job is cancelled before the link leaves the app.
    state.value?.cancel()
    if (!SiteLinks.openExternal(context, url)) {
        application.errors.report("Не удалось открыть браузер.")
    }
}

private fun MutableState<PendingPlayback?>.requestPlayback(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    expanded: MutableState<Boolean>,
    queue: PlaybackQueue,
    index: Int,
) {
    // An out-of-range index records no telemetry, but the resume check and play attempt still run.
    queue.tracks.getOrNull(index)?.let {
        AppTelemetry.contentAction(
            if (it.isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO,
            AnalyticsAction.PLAY,
            contentId = it.fileId,
            workId = it.workId.toLongOrNull(),
        )
    }
    scope.launch {
        val position = controller.resumeCandidate(queue, index)
        // A saved position defers playback: the request is parked in the state for the UI to
        // resolve instead of starting at once.
        if (position != null) {
            value = PendingPlayback(queue, index, position.restoreMillis)
            return@launch
        }
        if (controller.play(queue, index)) expanded.value = true
    }
}

private fun MutableState<PendingPlayback?>.requestPlaylist(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    expanded: MutableState<Boolean>,
    queue: PlaybackQueue,
) {
    queue.tracks.firstOrNull()?.let {
        AppTelemetry.contentAction(if (it.isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO, AnalyticsAction.PLAY, workId = it.workId.toLongOrNull())
    }
    scope.launch {
        val candidate = controller.resumeQueueCandidate(queue)
        if (candidate != null) {
            // Only this queue-level path passes true; the single-track path leaves the default.
            value = PendingPlayback(queue, candidate.index, candidate.positionMs, true)
            return@launch
        }
        // The player expands only when play reports that it started.
        if (controller.play(queue, 0, false)) expanded.value = true
    }
}

private fun MutableState<Boolean>.withWork(
    scope: kotlinx.coroutines.CoroutineScope,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    application: DorvoliaApplication,
    workId: Long,
    failure: String,
    onLoaded: (ru.dorvolia.android.data.work.WorkPage) -> Unit,
) {
    // The receiver is a busy flag: a second request while a load runs, or a non-positive id, is
    // ignored without any report.
    if (value || workId <= 0) return
    value = true
    scope.launch {
        try {
            when (val result = apiLookup.get(workId)) {
                is ru.dorvolia.android.data.network.ApiResult.Failure -> application.errors.report(result.message)
                is ru.dorvolia.android.data.network.ApiResult.Success -> onLoaded(result.value)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the scope ends the load quietly instead of being
            // reported as a failure below.
            throw cancelled
        } catch (_: Exception) {
            application.errors.report(failure)
        } finally {
            // Cleared on success, failure and cancellation alike, so a later request is never
            // blocked.
            value = false
        }
    }
}

private fun MutableState<Boolean>.requestWorkAction(
    application: DorvoliaApplication,
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    pendingPlayback: MutableState<PendingPlayback?>,
    expanded: MutableState<Boolean>,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    workId: Long,
    action: ru.dorvolia.android.ui.home.HomeContentAction,
) {
    // READ has no playback queue; only WATCH selects video, every other action selects audio.
    if (action == ru.dorvolia.android.ui.home.HomeContentAction.READ) return
    withWork(scope, apiLookup, application, workId, "Не удалось открыть материал в плеере.") { work ->
        val queue = if (action == ru.dorvolia.android.ui.home.HomeContentAction.WATCH) work.video else work.audio
        if (queue == null) application.errors.report("У материала нет файлов выбранного формата.")
        else pendingPlayback.requestPlaylist(scope, controller, expanded, queue)
    }
}

private fun openBook(
    navigation: AppNavigation,
    open: (BookOpenTarget.External) -> Unit,
    target: BookOpenTarget,
) {
    when (target) {
        is BookOpenTarget.Reader -> {
            AppTelemetry.contentAction(AnalyticsContent.BOOK, AnalyticsAction.READ, contentId = target.bookId)
            navigation.open("reader:${target.bookId}")
        }
        is BookOpenTarget.Pdf -> {
            AppTelemetry.contentAction(AnalyticsContent.BOOK, AnalyticsAction.READ, contentId = target.bookId)
            navigation.open("pdf-reader:${target.bookId}", target.workId.toString())
        }
        is BookOpenTarget.External -> open(target)
    }
}

private fun MutableState<Boolean>.requestReadWork(
    application: DorvoliaApplication,
    books: MutableState<List<WorkBook>>,
    scope: kotlinx.coroutines.CoroutineScope,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    workId: Long,
) {
    // Counted before loading, so it is recorded even when the guard skips the load or the load
    // fails.
    AppTelemetry.contentAction(AnalyticsContent.WORK, AnalyticsAction.READ, workId = workId)
    withWork(scope, apiLookup, application, workId, "Не удалось открыть книгу.") { work ->
        val rows = workBooksFromJson(work.raw.jsonObject)
        // An empty result keeps the previously shown books.
        if (rows.isNotEmpty()) books.value = rows
    }
}
