/*
 * Wraps a PdfRenderer on a read-only file and renders pages into white-backed ARGB bitmaps,
 * optionally with a detected content crop. render and close share one lock, since PdfRenderer
 * allows only one open page at a time and must not be used after closing. Results are cached by
 * page index, clamped width and crop flag. pdfBitmapSize chooses the raster size, and
 * pdfContentCrop scans it for non-white pixels.
 */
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
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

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
                // Measured in bytes, so the 24 MiB limit is a byte budget: a 1522x1970 ARGB page
                // takes about 12 MB, so about two such pages fit.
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
                // The key uses the same clamp as pdfBitmapSize, so requests for widths 100 and 320
                // share the key "i:320:…" and one bitmap.
                val width = targetWidth.coerceIn(320, 2_048)
                val key = "$index:$width:$autoCrop"
                // On a cache miss the page is opened and closed by use inside the lock, and the
                // new image is put in the cache before it is returned.
                cache[key] ?: renderer.openPage(index).use { page ->
                    val (bitmapWidth, bitmapHeight) =
                        pdfBitmapSize(
                            width = page.width,
                            height = page.height,
                            targetWidth = targetWidth,
                        )
                    val bitmap =
                        Bitmap.createBitmap(
                            bitmapWidth,
                            bitmapHeight,
                            Bitmap.Config.ARGB_8888,
                        )
                    try {
                        // The white fill gives pages a white background where the renderer draws
                        // nothing, and pdfContentCrop treats those areas as background.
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
                        // The bitmap is recycled only on failure; on success it belongs to the
                        // returned image and the cache.
                        bitmap.recycle()
                        throw throwable
                    }
                }
            }
        }

    override fun close() {
        synchronized(lock) {
            // Repeated close calls do nothing, so the renderer is closed at most once.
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
                try {
                    // A zero-page file throws after the document is closed; every failure also
                    // closes the descriptor before rethrowing.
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

const val PDF_BITMAP_PIXELS = 3_000_000

/**
 * Размер растра страницы: ширина в пределах 320..2048px, с сохранением пропорций; площадь
 * сжимается до [PDF_BITMAP_PIXELS].
 */
fun pdfBitmapSize(
    width: Int,
    height: Int,
    targetWidth: Int,
): Pair<Int, Int> {
    val outWidth = targetWidth.coerceIn(320, 2048).toDouble()
    // The coerceAtLeast(1) guards stop a zero page dimension from causing a divide by zero or a
    // zero height.
    val outHeight = (height.coerceAtLeast(1) * outWidth / width.coerceAtLeast(1)).coerceAtLeast(1.0)
    // Example: a 612x792 page at target 2048 gives height 2650.35 and an area of about 5.43M, so
    // scale = sqrt(3M/5.43M) ≈ 0.7434, which truncates to 1522x1970 (about 2.998M pixels).
    val scale = minOf(1.0, sqrt(PDF_BITMAP_PIXELS / (outWidth * outHeight)))
    return (outWidth * scale).toInt().coerceAtLeast(1) to (outHeight * scale).toInt().coerceAtLeast(1)
}

/**
 * Рамка содержимого страницы: пиксели проверяются с шагом max(ширина, высота) / 512,
 * пиксель со всеми каналами не ниже 245 считается фоном; получаем минимальный охват
 * контента плюс ~2% полей. Если контента нет, возвращается рамка по умолчанию.
 */
fun pdfContentCrop(bitmap: Bitmap): PdfCrop {
    // For 1522x1970, step = 1970/512 = 3, so every third pixel of every third row is sampled.
    val step = max(1, max(bitmap.width, bitmap.height) / 512)
    var left = bitmap.width
    var right = 0
    var top = bitmap.height
    var bottom = 0
    val row = IntArray(bitmap.width)
    var y = 0
    while (y < bitmap.height) {
        bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
        var x = 0
        while (x < bitmap.width) {
            val color = row[x]
            if (Color.red(color) < 245 || Color.green(color) < 245 || Color.blue(color) < 245) {
                left = min(left, x)
                // A hit extends right and bottom by step to cover the unsampled pixels after it;
                // overshoot is clamped when the result is built.
                right = max(right, x + step)
                top = min(top, y)
                bottom = max(bottom, y + step)
            }
            x += step
        }
        y += step
    }
    // With no hits, left stays at the width and right at 0, which gives the full-page default.
    if (right <= left || bottom <= top) return PdfCrop()
    // For a width of 1522 the margin is 30px, so a leftmost hit at x=100 becomes left = 70/1522 ≈
    // 0.046.
    val marginX = (bitmap.width * 0.02f).roundToInt()
    val marginY = (bitmap.height * 0.02f).roundToInt()
    return PdfCrop(
        left = (left - marginX).coerceAtLeast(0).toFloat() / bitmap.width,
        top = (top - marginY).coerceAtLeast(0).toFloat() / bitmap.height,
        right = (right + marginX).coerceAtMost(bitmap.width).toFloat() / bitmap.width,
        bottom = (bottom + marginY).coerceAtMost(bitmap.height).toFloat() / bitmap.height,
    )
}
