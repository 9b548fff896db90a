/*
 * Refreshes calendar widgets in the background through WorkManager. doWork marks each widget id
 * from CalendarWidgetProvider as refreshing and fetches each distinct date once, skipping the
 * fetch when a cached snapshot is under an hour old and no force flag was passed. It then saves
 * successful results, sets per-widget error flags and redraws the widgets. The companion's shared
 * mutex serializes runs within one process, and its helpers enqueue or cancel the one-off and
 * hourly jobs.
 */
package ru.dorvolia.android.widget.calendar

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.data.calendar.CalendarApi
import ru.dorvolia.android.data.network.ApiResult

class CalendarWidgetWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        return try {
            // Holding the lock stops an immediate run and a periodic run in this process from
            // interleaving store reads and writes.
            refreshMutex.withLock {
                val appContext = applicationContext
                val ids = CalendarWidgetProvider.ids(appContext)
                // This returns from doWork itself, and withLock still releases the lock on the way
                // out.
                if (ids.isEmpty()) return Result.success()
                val store = CalendarWidgetStore(appContext)
                ids.forEach { id -> CalendarWidgetRenderer.update(appContext, id, store, refreshing = true) }

                var needsRetry = false
                // Widgets showing the same date share one request, so three widgets on two dates
                // make two calls.
                for (date in ids.map { id -> store.date(id) }.distinct()) {
                    val cached = store.read(date)
                    // A snapshot saved less than an hour ago is reused unless a forced refresh was requested.
                    val fresh = cached != null && System.currentTimeMillis() - cached.savedAt in 0L until 3_600_000L
                    // A null result means the cache was used, so nothing is saved and the error
                    // flag is cleared.
                    val result = if (fresh && !inputData.getBoolean("force", false)) null else CalendarApi().day(date)
                    if (result is ApiResult.Success) {
                        store.save(
                            CalendarWidgetSnapshot(
                                date = date,
                                content = CalendarWidgetContent.from(result.value),
                                savedAt = System.currentTimeMillis(),
                            ),
                        )
                    }
                    if (result is ApiResult.Failure) needsRetry = true
                    // Ids are read again after the fetch so widgets removed meanwhile get no flag.
                    val activeIds = CalendarWidgetProvider.ids(appContext).toSet()
                    val failure = result is ApiResult.Failure
                    ids.filter { id -> id in activeIds && store.date(id) == date }.forEach { id -> store.setError(id, failure) }
                }
                CalendarWidgetProvider.ids(appContext).forEach { id -> CalendarWidgetRenderer.update(appContext, id, store) }
                // runAttemptCount starts at 0, so failures cause at most two retries before
                // success is returned with the error flags left showing.
                if (needsRetry && runAttemptCount < 2) Result.retry() else Result.success()
            }
        } catch (error: CancellationException) {
            // Rethrowing lets cancellation stop the work instead of being turned into a retry.
            throw error
        } catch (error: Exception) {
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val IMMEDIATE = "calendar-widget-refresh"
        private const val PERIODIC = "calendar-widget-periodic"
        private val refreshMutex = Mutex()

        internal fun refresh(context: Context, force: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<CalendarWidgetWorker>()
                    .setInputData(workDataOf("force" to force))
                    .build(),
            )
        }

        internal fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CalendarWidgetWorker>(1, TimeUnit.HOURS).build(),
            )
        }

        internal fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE)
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }
    }
}
