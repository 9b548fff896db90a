/*
 * Copies an offline entry's local file into target in 64 KiB chunks, checking for cancellation
 * between chunks and forcing the written bytes to disk before returning.
 */
package ru.dorvolia.android.data.offline

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.copyPdfForReading(
    entry: OfflineEntry,
    target: File,
) {
    // Throws IllegalStateException when the entry has no local file.
    val source = checkNotNull(entry.localFile)
    FileInputStream(source).use { input ->
        FileOutputStream(target).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
            output.fd.sync()
        }
    }
}
