/*
 * Runs the offline store's export of ready books as a WorkManager job, with enqueue scheduling it
 * under one unique name.
 */
package ru.dorvolia.android.data.offline

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import ru.dorvolia.android.DorvoliaApplication

class PublicBookExportWorker(
	context: Context,
	params: WorkerParameters,
) : CoroutineWorker(context, params) {
	override suspend fun doWork(): Result {
		return try {
			(applicationContext as DorvoliaApplication).offlineStore.exportReadyBooks()
			Result.success()
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			// runAttemptCount starts at 0, so the first two attempts retry and the third fails.
			if (runAttemptCount < 2) Result.retry() else Result.failure()
		}
	}

	companion object {
		fun enqueue(context: Context) {
			val request = OneTimeWorkRequest.Builder(PublicBookExportWorker::class.java).build()
			WorkManager.getInstance(context)
				.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
		}

		private const val WORK_NAME = "public-book-exports"
	}
}
