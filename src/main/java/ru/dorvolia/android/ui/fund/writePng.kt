/*
 * Writes PNG bytes to the URI, throwing if the content resolver returns no stream.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import android.net.Uri

internal fun writePng(context: Context, uri: Uri, png: ByteArray) {
    context.contentResolver.openOutputStream(uri)?.use { it.write(png) }
        ?: error("Не удалось открыть выбранный файл")
}
