/*
 * Builds share links for audio, video and book files and sends a link to the Android share sheet.
 * fileUrl gives a link only for a positive id of one of those three kinds, else null. bookUrl uses
 * that file link when the book has an fb2 format; otherwise it points at the book inside the work
 * page.
 */
package ru.dorvolia.android.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import ru.dorvolia.android.data.work.WorkBook

internal object PageSharing {
    fun fileUrl(kind: String, fileId: Long): String? =
        fileId.takeIf { it > 0 && kind in setOf("audio", "video", "book") }?.let {
            "https://books.example/$kind/$it/"
        }

    fun bookUrl(book: WorkBook, workUrl: String): String? =
        if (book.fileId <= 0L) {
            null
        } else if (book.formats.any { it.key.equals("fb2", ignoreCase = true) }) {
            fileUrl("book", book.fileId)
        } else {
            // Any existing fragment is dropped first, so "page#top" with file id 12 becomes
            // "page#book-12".
            workUrl.substringBefore('#') + "#book-" + book.fileId
        }

    /**
     * Открывает системный выбор получателя. Возвращает false, если ссылка
     * пустая или выбор не удалось запустить.
     */
    fun open(context: Context, url: String?, title: String): Boolean {
        if (url.isNullOrBlank()) return false
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
        }
        return try {
            val chooser = Intent.createChooser(send, null)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // because such a context has no task of its own.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }
}
