/*
 * Pairs a page bitmap with its PdfCrop value.
 */
package ru.dorvolia.android.data.reading.pdf

import android.graphics.Bitmap

data class PdfPageImage(
    val bitmap: Bitmap,
    val crop: PdfCrop
)
