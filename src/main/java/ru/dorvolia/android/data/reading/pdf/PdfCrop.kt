/*
 * Holds crop bounds as page fractions; defaults keep the whole page.
 */
package ru.dorvolia.android.data.reading.pdf

data class PdfCrop(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
)
