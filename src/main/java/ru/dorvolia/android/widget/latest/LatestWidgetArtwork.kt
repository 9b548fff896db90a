/*
 * Caches widget cover images on disk as small JPEGs, one file per URL, named by a hash of that
 * URL. fetch downloads an image through Coil's shared image loader, scales it to fit 240×240 and
 * writes it under a process-wide mutex. read decodes a cached file and refreshes its modification
 * time. After each write, fetch prunes the cache by that time, so files that are read often
 * survive longest.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LatestWidgetArtwork(private val context: Context) {
    private val root = File(context.cacheDir, "widget-artwork-v2")

    /**
     * Hex-encoding the SHA-256 digest gives 64 lowercase characters, so each name matches the
     * pruning pattern and one URL always maps to one file.
     */
    private fun file(url: String): File {
        val hash =
            MessageDigest
                .getInstance("SHA-256")
                .digest(url.toByteArray())
                .joinToString("") { "%02x".format(it) }

        return File(root, "$hash.jpg")
    }

    suspend fun read(url: String?): Bitmap? =
        withContext(Dispatchers.IO) {
            if (url == null) return@withContext null
            // Any failure, such as a missing file or undecodable data, becomes a null result.
            runCatching {
                val target = file(url)
                val result =
                    AtomicFile(target).openRead().use {
                        BitmapFactory.decodeStream(
                            it,
                            null,
                            BitmapFactory
                                .Options()
                                .apply {
                                    // RGB_565 stores two bytes per pixel instead of four and drops
                                    // alpha.
                                    inPreferredConfig = Bitmap.Config.RGB_565
                                },
                        )
                    }
                // Touching the file marks it as recently used for the pruning in fetch.
                if (result != null) target.setLastModified(System.currentTimeMillis())
                result
            }.getOrNull()
        }

    suspend fun fetch(url: String): Boolean =
        withContext(Dispatchers.IO) {
            // Returns false without downloading when a readable copy already exists; true comes
            // back only when this call writes a new file.
            if (read(url) != null) return@withContext false
            // After 8,000 ms the timeout yields null, and both null and any non-success result
            // return false.
            val result =
                withTimeoutOrNull(8_000)
                    {
                        SingletonImageLoader
                            .get(context)
                            .execute(
                                ImageRequest
                                    .Builder(context)
                                    .data(url)
                                    .size(240, 240)
                                    .allowHardware(false)
                                    .build(),
                            )
                    } as?
                    SuccessResult
                    ?: return@withContext false
            val source = result.image.toBitmap()
            // Fits the image within 240×240 and never enlarges it: 480×320 gives min(0.5, 0.75, 1)
            // = 0.5, so the result is 240×160.
            val scale = minOf(240f / source.width, 240f / source.height, 1f)
            // coerceAtLeast keeps very thin images valid: for 1000×2 the scale is 0.24, giving
            // 240×0.48, so the height becomes 1 instead of 0.
            val prepared =
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt().coerceAtLeast(1),
                    (source.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            mutex.withLock {
                // Checked again under the lock because another caller may have written the same
                // URL while this one was downloading.
                if (read(url) != null) return@withLock false
                // mkdirs can return false if the directory appeared at the same moment, so
                // isDirectory is tested again; if it is still missing, check throws.
                check(root.isDirectory || root.mkdirs() || root.isDirectory)
                val target = AtomicFile(file(url))
                val output = target.startWrite()
                try {
                    // A false from compress becomes an exception, so the catch discards the
                    // partial write instead of finishing it.
                    check(prepared.compress(Bitmap.CompressFormat.JPEG, 84, output))
                    target.finishWrite(output)
                } catch (error: Exception) {
                    target.failWrite(output)
                    throw error
                }
                // Keep only the 120 most recently used artwork files.
                root
                    .listFiles()
                    ?.filter { it.name.matches(Regex("[a-f0-9]{64}\\.jpg")) }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(120)
                    ?.forEach { file -> AtomicFile(file).delete() }
                true
            }
        }

    companion object {
        /**
         * Held in the companion, so every instance in the process shares one lock for writing and
         * pruning.
         */
        private val mutex = Mutex()
    }
}
