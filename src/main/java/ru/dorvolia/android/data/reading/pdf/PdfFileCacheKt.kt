@file:JvmName("PdfFileCacheKt")

package ru.dorvolia.android.data.reading.pdf

/**
 * Maximum number of cached PDFs; get prunes to one below this before adding.
 */
const val PDF_FILE_CACHE_LIMIT = 40
