/*
 * Handles one incoming push under WorkManager. enqueue stores the payload strings as input data
 * under a name unique to the message_id, with KEEP, so a duplicate push is dropped while the first
 * is still queued. doWork rebuilds the map, parses it and hands the result to the repository's
 * receive. A payload that does not parse fails at once, while an error inside receive is retried.
 */
package ru.dorvolia.android.data.notifications

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import ru.dorvolia.android.DorvoliaApplication

class NotificationReceiveWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Non-string values in the input data are dropped rather than failing the work.
        val data = inputData.keyValueMap.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
        val notification = NotificationParser.fromPush(data) ?: return Result.failure()
        return try {
            (applicationContext as DorvoliaApplication).notifications.receive(notification)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0 to 2 retry and the fourth run gives up.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        fun enqueue(context: Context, data: Map<String, String>) {
            val input = Data.Builder().apply { data.forEach { (key, value) -> putString(key, value) } }.build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "editorial-receive-${data["message_id"]}",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<NotificationReceiveWorker>().setInputData(input).build(),
            )
        }
    }
}
