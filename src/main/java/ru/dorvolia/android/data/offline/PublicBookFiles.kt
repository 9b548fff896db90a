package ru.dorvolia.android.data.offline

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Saves book files to the public Downloads folder (MediaStore on Android 10+) and opens them.
 */
object PublicBookFiles {
    fun exists(context: Context, uri: String): Boolean = try {
        context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { true } == true
    } catch (_: Exception) {
        false
    }

    // Returns the uri of the saved copy; a failed write leaves no half-written entry behind.
    fun save(context: Context, file: File, filename: String, mime: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            directory.mkdirs()
            val target = generateSequence(File(directory, filename)) {
                File(directory, "${filename.substringBeforeLast('.')}-${System.nanoTime()}.${filename.substringAfterLast('.', "bin")}")
            }.first { !it.exists() }
            file.copyTo(target)
            return Uri.fromFile(target).toString()
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
        try {
            checkNotNull(resolver.openOutputStream(uri)).use { output ->
                file.inputStream().use { it.copyTo(output) }
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        return uri.toString()
    }

    // The name MediaStore actually gave the file, which may carry a " (1)" suffix.
    fun displayName(context: Context, uri: String, fallback: String): String = try {
        context.contentResolver.query(Uri.parse(uri), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (_: Exception) {
        null
    }?.takeIf { it.isNotBlank() } ?: fallback

    fun open(context: Context, download: PublicBookDownload): Boolean = try {
        context.startActivity(
            bookFileChooser(Uri.parse(download.uri), download.filename, download.mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * File name for a book in public Downloads: the title without characters file systems refuse,
 * plus the format's extension, e.g. "Title: part 1" and "pdf" give "Title_ part 1.pdf".
 */
fun publicBookFilename(title: String, extension: String): String {
    val base = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(120).ifBlank { "book" }
    return "$base.$extension"
}
