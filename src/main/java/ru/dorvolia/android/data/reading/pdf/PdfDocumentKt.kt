package ru.dorvolia.android.data.reading.pdf

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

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
    // Zero sizes are raised to 1 to avoid dividing by zero.
    val outHeight = (height.coerceAtLeast(1) * outWidth / width.coerceAtLeast(1)).coerceAtLeast(1.0)
    // Shrinks both sides by the same factor so the area fits the pixel budget. For example,
    // 2048x4096 is about 8.39M px, scale ≈ 0.598, giving 1224x2449.
    val scale = minOf(1.0, sqrt(PDF_BITMAP_PIXELS / (outWidth * outHeight)))
    return (outWidth * scale).toInt().coerceAtLeast(1) to (outHeight * scale).toInt().coerceAtLeast(1)
}

/**
 * Рамка содержимого страницы: пиксели проверяются с шагом max(ширина, высота) / 512,
 * пиксель со всеми каналами не ниже 245 считается фоном; получаем минимальный охват
 * контента плюс ~2% полей. Если контента нет, возвращается рамка по умолчанию.
 */
fun pdfContentCrop(bitmap: Bitmap): PdfCrop {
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
                // Each sample stands for a step-wide cell, so the edge is pushed past it. This
                // also makes a single hit give right > left.
                right = max(right, x + step)
                top = min(top, y)
                bottom = max(bottom, y + step)
            }
            x += step
        }
        y += step
    }
    // With no content the bounds stay inverted (left = width, right = 0).
    if (right <= left || bottom <= top) return PdfCrop()
    val marginX = (bitmap.width * 0.02f).roundToInt()
    val marginY = (bitmap.height * 0.02f).roundToInt()
    return PdfCrop(
        left = (left - marginX).coerceAtLeast(0).toFloat() / bitmap.width,
        top = (top - marginY).coerceAtLeast(0).toFloat() / bitmap.height,
        right = (right + marginX).coerceAtMost(bitmap.width).toFloat() / bitmap.width,
        bottom = (bottom + marginY).coerceAtMost(bitmap.height).toFloat() / bitmap.height,
    )
}
