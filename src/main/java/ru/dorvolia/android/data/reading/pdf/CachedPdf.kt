/*
 * Pairs a java.io.File handle with the title string kept alongside it.
 */
package ru.dorvolia.android.data.reading.pdf

import java.io.File

data class CachedPdf(
    val file: File,
    val title: String,
)
