package ru.dorvolia.android.data.reading.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PdfRenderer allows only one open page at a time, so rendering and close share one lock.
 */
class PdfDocument private constructor(
    private val renderer: PdfRenderer,
) : Closeable {
    val pageCount: Int = renderer.pageCount
    private val lock = Any()

    // Rendered pages, bounded by total bitmap bytes (24 MiB).
    private val cache =
        object : LruCache<String, PdfPageImage>(24 * 1024 * 1024) {
            override fun sizeOf(
                key: String,
                value: PdfPageImage,
            ): Int {
                return value.bitmap.allocationByteCount
            }
        }
    private var closed = false

    suspend fun render(
        index: Int,
        targetWidth: Int,
        autoCrop: Boolean,
    ): PdfPageImage =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                check(!closed) { "Документ закрыт" }
                require(index in 0 until pageCount)
                // The cache key uses the clamped width. Page 2 at width 5000 without crop gives
                // the key "2:2048:false".
                val width = targetWidth.coerceIn(320, 2_048)
                val key = "$index:$width:$autoCrop"
                // Cached images are handed to every caller, so callers must not recycle their
                // bitmaps.
                cache[key] ?: renderer.openPage(index).use { page ->
                    val (bitmapWidth, bitmapHeight) =
                        pdfBitmapSize(
                            pageWidth = page.width,
                            pageHeight = page.height,
                            targetWidth = targetWidth,
                        )
                    val bitmap =
                        Bitmap.createBitmap(
                            bitmapWidth,
                            bitmapHeight,
                            Bitmap.Config.ARGB_8888,
                        )
                    try {
                        // The renderer leaves unpainted areas transparent. Filling with white
                        // first keeps page backgrounds opaque.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(
                            bitmap,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                        )
                        val crop = if (autoCrop) pdfContentCrop(bitmap) else PdfCrop()
                        PdfPageImage(bitmap, crop).also { cache.put(key, it) }
                    } catch (throwable: Throwable) {
                        bitmap.recycle()
                        throw throwable
                    }
                }
            }
        }

    override fun close() {
        synchronized(lock) {
            // A repeated close does nothing. Later render calls fail the closed check.
            if (closed) return@synchronized
            closed = true
            cache.evictAll()
            renderer.close()
        }
    }

    companion object {
        suspend fun open(file: File): PdfDocument =
            withContext(Dispatchers.IO) {
                val descriptor =
                    ParcelFileDescriptor.open(
                        file,
                        ParcelFileDescriptor.MODE_READ_ONLY,
                    )
                // Any failure, including a document with no pages, closes the descriptor before
                // rethrowing.
                try {
                    PdfDocument(PdfRenderer(descriptor)).also { document ->
                        if (document.pageCount <= 0) {
                            document.close()
                            error("PDF не содержит страниц")
                        }
                    }
                } catch (throwable: Throwable) {
                    descriptor.close()
                    throw throwable
                }
            }
    }
}
