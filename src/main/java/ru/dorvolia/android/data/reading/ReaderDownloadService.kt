package ru.dorvolia.android.data.reading

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult

/**
 * Foreground service that saves reader books on the device. Started with the extra "bookId";
 * the action ru.dorvolia.android.CANCEL_READER_DOWNLOADS cancels that book, or all with id 0.
 */
class ReaderDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = mutableMapOf<Long, Job>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as DorvoliaApplication
        val bookId = intent?.getLongExtra("bookId", 0L) ?: 0L
        startInForeground()
        if (intent?.action == CANCEL_ACTION) {
            synchronized(jobs) { jobs.filterKeys { bookId == 0L || it == bookId }.values.toList() }.forEach { it.cancel() }
            stopWhenIdle()
            return START_NOT_STICKY
        }
        if (bookId <= 0L) {
            stopWhenIdle()
            return START_NOT_STICKY
        }
        synchronized(jobs) {
            if (jobs[bookId]?.isActive == true) return START_NOT_STICKY
            jobs[bookId] = scope.launch {
                val state = try {
                    when (val result = app.reader.saveOffline(bookId) { bytes, total ->
                        app.readerDownloads.update(bookId, ReaderDownloadState(bytes, total))
                    }) {
                        is ApiResult.Success -> ReaderDownloadState(active = false, complete = true)
                        is ApiResult.Failure -> ReaderDownloadState(active = false, error = result.message)
                    }
                } catch (_: CancellationException) {
                    ReaderDownloadState(active = false)
                } catch (_: Exception) {
                    ReaderDownloadState(active = false, error = "Не удалось сохранить книгу.")
                }
                app.readerDownloads.update(bookId, state)
                synchronized(jobs) { jobs.remove(bookId) }
                stopWhenIdle()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun stopWhenIdle() {
        if (synchronized(jobs) { jobs.values.none { it.isActive } }) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Сохранение книг", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Сохранение книги на устройство")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
    }

    private companion object {
        const val CANCEL_ACTION = "ru.dorvolia.android.CANCEL_READER_DOWNLOADS"
        const val CHANNEL = "reader_downloads"
        const val NOTIFICATION_ID = 4107
    }
}
