package ru.dorvolia.android.data.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import ru.dorvolia.android.DorvoliaApplication

/**
 * Loads the picture of a shown editorial push and hands it to NotificationsRepository.imageReady,
 * which re-posts the notification with it while it is still in the tray.
 */
class NotificationImageWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getLong(MESSAGE_ID, 0L).takeIf { it > 0L } ?: return Result.failure()
        val repository = (applicationContext as DorvoliaApplication).notifications
        // The link is read from the stored message, so only an address the parser accepted is fetched.
        val url = repository.dao.get(id)?.imageUrl?.let(NotificationParser::safeUrl) ?: return Result.failure()
        return try {
            val image = download(url) ?: return Result.failure()
            repository.imageReady(id, image)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    private fun download(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            // At most 5 MB is read; a larger picture is dropped rather than decoded.
            val bytes = connection.inputStream.use { input ->
                val buffer = input.readNBytesCompat(MAX_BYTES + 1)
                if (buffer.size > MAX_BYTES) return null
                buffer
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Halves the size until it fits 1024 × 1024, which is enough for a big-picture style.
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            while (bounds.outWidth / options.inSampleSize > 1024 || bounds.outHeight / options.inSampleSize > 1024) options.inSampleSize *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            connection.disconnect()
        }
    }

    private fun java.io.InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        while (out.size() < limit) {
            val read = read(chunk, 0, minOf(chunk.size, limit - out.size()))
            if (read < 0) break
            out.write(chunk, 0, read)
        }
        return out.toByteArray()
    }

    companion object {
        private const val MESSAGE_ID = "message_id"
        private const val MAX_BYTES = 5 * 1024 * 1024

        fun enqueue(context: Context, id: Long) {
            // One unique name per message, so a repeated request does not load the picture twice.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "editorial-image-$id",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<NotificationImageWorker>()
                    .setInputData(workDataOf(MESSAGE_ID to id))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
