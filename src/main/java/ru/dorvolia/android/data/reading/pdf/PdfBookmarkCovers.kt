/*
 * Keeps one WebP cover per nonzero id in a private files directory, rendered from page 0 of a
 * PdfDocument. One mutex serializes lookup, creation and cleanup within this instance, so ensure's
 * existence check and write never interleave with retain's deletions. All work runs on the IO
 * dispatcher.
 */
package ru.dorvolia.android.data.reading.pdf

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PdfBookmarkCovers(context: Context) {
    private val directory = File(context.filesDir, "pdf-bookmark-covers")
    private val mutex = Mutex()

    suspend fun file(id: Long): File? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A zero-length file counts as missing, the same test ensure uses, so an empty cover
            // gets rendered again instead of being returned.
            File(directory, "$id.webp").takeIf { it.isFile && it.length() > 0 }
        }
    }

    suspend fun ensure(id: Long, document: PdfDocument): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(id != 0L)
            val destination = File(directory, "$id.webp")
            // False means a usable cover already existed; true is returned only after a new one
            // has been written.
            if (destination.isFile && destination.length() > 0) return@withContext false
            check(directory.isDirectory || directory.mkdirs())
            // Width 360 lies inside render's 320..2048 clamp, so it is used unchanged; the image
            // also lands in the document's page cache.
            val image = document.render(index = 0, targetWidth = COVER_WIDTH, autoCrop = false)
            val atomic = AtomicFile(destination)
            // AtomicFile only replaces the destination in finishWrite, and failWrite discards
            // partial output, so a failed compress leaves no half-written cover.
            val output = atomic.startWrite()
            try {
                @Suppress("DEPRECATION")
                val format =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Bitmap.CompressFormat.WEBP_LOSSY
                    } else {
                        Bitmap.CompressFormat.WEBP
                    }
                // A false return from compress throws through check and reaches failWrite.
                check(image.bitmap.compress(format, 85, output))
                atomic.finishWrite(output)
                true
            } catch (throwable: Throwable) {
                atomic.failWrite(output)
                throw throwable
            }
        }
    }

    suspend fun retain(ids: Set<Long>) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                directory.listFiles()?.forEach { file ->
                    val id = file.name.removeSuffix(".webp").toLongOrNull()
                    // Files not named as a number plus .webp are left untouched.
                    if (file.name.endsWith(".webp") && id != null && id !in ids) {
                        AtomicFile(file).delete()
                    }
                }
            }
        }
    }

    private companion object {
        private const val COVER_WIDTH = 360
    }
}
