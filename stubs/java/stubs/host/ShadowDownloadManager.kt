// Stand-in for the device's system download service (android.app.DownloadManager), which
// Robolectric only records: it numbers downloads from 1, fetches each request's URL to the
// request's destination on a thread of its own (waiting, paused, while the device has no network),
// answers query() with the status, sizes, reason and local URI, stops a download and deletes its
// file on remove(), and sends ACTION_DOWNLOAD_COMPLETE to the app when a download ends. Only what
// the app calls is covered. Registered for every Robolectric run in
// src/test/resources/robolectric.properties.
package stubs.host

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DownloadManager::class)
class ShadowDownloadManager {
    private class Download(val id: Long, val url: String, val file: File, val generation: Int) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var downloaded = 0L
        @Volatile var total = -1L
    }

    @Implementation
    protected fun enqueue(request: DownloadManager.Request): Long {
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(ConnectivityManager::class.java)
        val download = downloads {
            Download(++lastId, shadowOf(request).uri.toString(), File(shadowOf(request).destination.path!!), generation)
                .also { put(it.id, it) }
        }
        thread(isDaemon = true, name = "system-download-${download.id}") {
            // As on a device, a download waits for a network before it starts.
            while (network.activeNetworkInfo?.isConnected != true) {
                if (!current(download)) return@thread
                download.reason = DownloadManager.PAUSED_WAITING_FOR_NETWORK
                download.status = DownloadManager.STATUS_PAUSED
                Thread.sleep(100)
            }
            download.reason = 0
            download.status = DownloadManager.STATUS_RUNNING
            val (status, reason) = try {
                transfer(download)
            } catch (_: IOException) {
                DownloadManager.STATUS_FAILED to DownloadManager.ERROR_HTTP_DATA_ERROR
            }
            // A removed download leaves no file; a failed one leaves no partial file.
            if (!current(download) || status == DownloadManager.STATUS_FAILED) download.file.delete()
            if (!current(download)) return@thread
            download.reason = reason
            download.status = status
            Handler(Looper.getMainLooper()).post {
                if (download.generation == generation) {
                    app.sendBroadcast(
                        Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id),
                    )
                }
            }
        }
        return download.id
    }

    /** Fetches the download's URL into its file; an HTTP error ends it failed with the status code as its reason. */
    private fun transfer(download: Download): Pair<Int, Int> {
        val connection = URL(download.url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) return DownloadManager.STATUS_FAILED to connection.responseCode
            download.total = connection.contentLengthLong
            download.file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                download.file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (current(download)) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        download.downloaded += read
                    }
                }
            }
            return DownloadManager.STATUS_SUCCESSFUL to 0
        } finally {
            connection.disconnect()
        }
    }

    @Implementation
    protected fun query(query: DownloadManager.Query): Cursor {
        val ids = shadowOf(query).ids
        val cursor = MatrixCursor(
            arrayOf(
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
            ),
        )
        downloads {
            values.filter { ids == null || it.id in ids }.forEach {
                cursor.addRow(arrayOf<Any>(it.id, it.status, it.downloaded, it.total, it.reason, Uri.fromFile(it.file).toString()))
            }
        }
        return cursor
    }

    @Implementation
    protected fun remove(vararg ids: Long): Int = downloads {
        ids.count { id -> remove(id)?.also { it.file.delete() } != null }
    }

    companion object {
        private val downloads = LinkedHashMap<Long, Download>()
        private var lastId = 0L
        private var device: Application? = null
        @Volatile private var generation = 0

        /**
         * The downloads of the running application. The next test's application starts with none,
         * as a new device would, and the threads of the last one's stop.
         */
        private fun <T> downloads(block: MutableMap<Long, Download>.() -> T): T = synchronized(downloads) {
            val app = RuntimeEnvironment.getApplication()
            if (device !== app) {
                downloads.clear()
                lastId = 0
                device = app
                generation++
            }
            downloads.block()
        }

        private fun current(download: Download) = synchronized(downloads) {
            download.generation == generation && downloads[download.id] === download
        }
    }
}
