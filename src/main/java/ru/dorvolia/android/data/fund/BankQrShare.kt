/*
 * Stores PNG bytes in a cache subfolder under a content-hash name, trims older images there, and
 * returns a send intent that carries a content URI for the file with read permission granted. The
 * URI factory defaults to FileProvider.getUriForFile, and callers may pass another.
 */
package ru.dorvolia.android.data.fund

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

object BankQrShare {
    private const val MAX_FILES = 16

    fun intent(
        context: Context,
        png: ByteArray,
        uriForFile: (Context, String, File) -> Uri = { packageContext, authority, file ->
            FileProvider.getUriForFile(packageContext, authority, file)
        }
    ): Intent {
        val directory = File(context.cacheDir, "donation-qr")
        check(directory.isDirectory || directory.mkdirs())
        val digest = MessageDigest.getInstance("SHA-256").digest(png)
        // The lowercase hex SHA-256 gives a 64-character name, so identical images share one file.
        val name = digest.joinToString("") { "%02x".format(it) }
        val file = File(directory, "$name.png")
        // The file is rewritten only when it is missing or its size differs from the bytes.
        if (!file.exists() || file.length() != png.size.toLong()) {
            file.writeBytes(png)
        }
        // Refreshing the timestamp keeps a reused image among the newest for trimming in later
        // calls.
        file.setLastModified(System.currentTimeMillis())
        // Keep at most MAX_FILES cached images, counting the current one.
        directory.listFiles()
            ?.filter { it.isFile && it.extension == "png" && it != file }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_FILES - 1)
            ?.forEach { it.delete() }
        // getUriForFile throws if the provider for this authority has no configured path that
        // covers the cache file.
        val contentUri = uriForFile(
            context,
            "${context.packageName}.donationQr",
            file
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            // The ClipData repeats the URI, so the read grant also reaches it, not only the
            // EXTRA_STREAM value.
            clipData = ClipData(
                "QR для пожертвования",
                arrayOf("image/png"),
                ClipData.Item(contentUri)
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
