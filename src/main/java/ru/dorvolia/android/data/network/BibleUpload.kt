/*
 * Pairs an upload name with a stream supplier and a Long progress callback.
 */
package ru.dorvolia.android.data.network

import java.io.InputStream

private data class BibleUpload(
    val name: String,
    val source: () -> InputStream,
    val progress: (Long) -> Unit,
)
