/*
 * On disposal, reports a reader-close analytics event with the book, its work, the progress
 * reached and the time spent open.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderBook

private class ReaderCloseTracker(
    private val app: DorvoliaApplication,
    private val bookId: Long,
    private val book: ReaderBook,
    private val openedAt: Long,
    private val latestProgress: State<Float>,
) : DisposableEffectResult {
    override fun dispose() {
        app.analytics.track(AnalyticsEvent.READER_CLOSE, AnalyticsProperties(
            contentId = bookId,
            workId = book.workId,
            progressPercent = (latestProgress.value * 100).toInt(),
            durationSeconds = (android.os.SystemClock.elapsedRealtime() - openedAt) / 1000,
        ))
    }
}
