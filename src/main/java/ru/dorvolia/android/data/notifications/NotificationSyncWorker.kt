package ru.dorvolia.android.data.notifications

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult

/**
 * Runs the repository's sync under WorkManager, both as an on-demand job and as a six-hourly
 * maintenance job, and each needs a connected network. Retryable API failures are retried, and the
 * on-demand job backs off exponentially from 30 seconds; other failures end the work.
 */
class NotificationSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = when (
        val result = (applicationContext as DorvoliaApplication).notifications.sync()
    ) {
        is ApiResult.Success -> Result.success()
        is ApiResult.Failure -> if (result.retryable && runAttemptCount < 8) Result.retry() else Result.failure()
    }

    companion object {
        private fun constraints() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun enqueue(context: Context, configurationChanged: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "editorial-push-sync",
                if (configurationChanged) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<NotificationSyncWorker>()
                    .setConstraints(constraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }

        fun periodic(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "editorial-push-maintenance",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<NotificationSyncWorker>(6, TimeUnit.HOURS)
                    .setConstraints(constraints())
                    .build(),
            )
        }
    }
}
