/*
 * Builds a chooser intent that opens a downloaded book file for viewing, offering several MIME
 * types so more reader apps can match it. Types guessed from the file extension come first, then
 * the stored type if it is well-formed. Each type becomes its own ACTION_VIEW intent that carries
 * read permission on the URI.
 */
package ru.dorvolia.android.data.offline

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.util.Locale

fun bookFileChooser(uri: Uri, filename: String, mime: String): Intent {
    val ext = filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val hints = when (ext) {
        "pdf" -> listOf("application/pdf")
        "epub" -> listOf("application/epub+zip")
        "mobi" -> listOf("application/x-mobipocket-ebook")
        "fb2" -> listOf(
            "application/x-fictionbook+xml", "application/fb2", "text/fb2+xml",
            "application/fictionbook+xml", "application/x-fb2",
        )
        "djvu", "djv" -> listOf(
            "image/vnd.djvu", "image/x-djvu", "image/djvu",
            "application/vnd.djvu", "application/x-djvu", "application/djvu",
        )
        "zip" -> listOf("application/zip", "application/x-zip-compressed")
        else -> emptyList()
    }
    // normalizeMimeType lowercases the stored type and strips any parameters; a result that does
    // not fit the plain type/subtype pattern is dropped.
    val saved = mime
        .let(Intent::normalizeMimeType)
        ?.takeIf { it.matches(Regex("[a-z0-9.+_-]+/[a-z0-9.+_-]+")) }
    val preferred = listOfNotNull(saved)
        .filterNot { hints.isNotEmpty() && it == "application/octet-stream" }
    // With no hints and no usable stored type, for example "notes.txt" with a malformed stored
    // type, a single octet-stream intent remains.
    val types = (hints + preferred).distinct().ifEmpty { listOf("application/octet-stream") }
    val intents = types.map {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, it)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(filename, uri) }
    }
    // The first type becomes the chooser's target and the rest go in as alternates; the chooser
    // also carries the permission flag and clip data so the grant reaches whichever app is picked.
    return Intent.createChooser(intents.first(), "Открыть $filename").apply {
        if (intents.size > 1) {
            putExtra(Intent.EXTRA_ALTERNATE_INTENTS, intents.drop(1).toTypedArray())
        }
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newRawUri(filename, uri)
    }
}
