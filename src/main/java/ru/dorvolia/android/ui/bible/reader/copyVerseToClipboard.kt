/*
 * Puts a verse on the clipboard as plain text labelled with the title, with the title repeated as
 * the first line.
 */
package ru.dorvolia.android.ui.bible.reader

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication

internal suspend fun copyVerseToClipboard(
    clipboard: Clipboard,
    title: String,
    body: String,
    app: DorvoliaApplication,
) {
    try {
        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(title, "$title\n$body")))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        app.errors.report("Не удалось скопировать стих.")
    }
}
