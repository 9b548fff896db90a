/*
 * Hands a downloaded offline book to another app through a FileProvider content URI and a chooser
 * intent, and returns whether that launch went through without an exception.
 */
package ru.dorvolia.android.data.offline

import android.content.Context

import androidx.core.content.FileProvider

import java.io.File

object OfflineBookOpener {
    fun open(context: Context, entry: OfflineEntry): Boolean {
        // Returns false when there is no local file or the path is not a regular file.
        val file = entry.localFile?.takeIf(File::isFile) ?: return false
        return try {
            // The authority is the package name plus ".offline".
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.offline",
                file,
            )
            context.startActivity(
                bookFileChooser(
                    uri,
                    "Книга." + (entry.format ?: file.extension),
                    entry.mime,
                ),
            )
            true
        } catch (e: Exception) {
            // Any exception from building the URI or from startActivity is caught and reported as
            // false.
            false
        }
    }
}
