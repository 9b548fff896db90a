/*
 * Turns a book's download formats into ways of opening it: the in-app reader, the PDF viewer or an
 * external handler. openTargets first keeps only formats whose URL is absolute http or https with
 * a host and no user info. It then drops a generic "file" entry when another format's key matches
 * that URL's extension, removes repeated URLs and maps each remaining format to a target.
 * openTarget picks one of those targets for a single tap. downloadTarget skips all filtering and
 * always builds an external target for the chosen format.
 */
package ru.dorvolia.android.data.work

import java.net.URI

sealed interface BookOpenTarget {
    data class Reader(val bookId: Long) : BookOpenTarget
    data class Pdf(val bookId: Long, val workId: Long, val title: String) : BookOpenTarget
    data class External(
        val format: WorkBookFormat,
        val bookId: Long = 0,
        val workId: Long = 0,
        val title: String = "Книга",
    ) : BookOpenTarget
}

fun WorkBook.openTargets(): List<Pair<WorkBookFormat, BookOpenTarget>> = formats
    .asSequence()
    .filter { isSafeBookUrl(it.url) }
    .filterNot { format ->
        if (!format.key.equals("file", ignoreCase = true)) return@filterNot false
        val directExtension = format.url
            .substringBefore('?')
            .substringAfterLast('.', "")
            .lowercase()
        formats.any { it.key != "file" && it.key.equals(directExtension, ignoreCase = true) }
    }
    .distinctBy { it.url }
    .map { format ->
        format to when {
            // PDF goes to the viewer whenever fileId is positive, even if notReadable is set. fb2
            // goes to the reader only when the book is readable. Every other case opens
            // externally.
            fileId > 0 && format.key.equals("pdf", ignoreCase = true) ->
                BookOpenTarget.Pdf(fileId, workId, title)
            !notReadable && fileId > 0 && format.key.equals("fb2", ignoreCase = true) ->
                BookOpenTarget.Reader(fileId)
            else -> BookOpenTarget.External(format, fileId, workId, title)
        }
    }
    .toList()

fun WorkBook.openTarget(): BookOpenTarget? {
    val targets = openTargets()
    // The reader wins first, then the PDF viewer. Anything left is External, ranked pdf, djvu,
    // epub, fb2, mobi, then anything else. The result is null only when openTargets is empty.
    targets.firstOrNull { (_, target) -> target is BookOpenTarget.Reader }?.let { return it.second }
    targets.firstOrNull { (_, target) -> target is BookOpenTarget.Pdf }?.let { return it.second }
    return targets
        .minByOrNull { (format, _) ->
            when (format.key.lowercase()) {
                "pdf" -> 0
                "djvu" -> 1
                "epub" -> 2
                "fb2" -> 3
                "mobi" -> 4
                else -> 5
            }
        }
        ?.second
}

fun WorkBook.downloadTarget(format: WorkBookFormat): BookOpenTarget.External =
    BookOpenTarget.External(format, fileId, workId, title)

/**
 * A relative URL has a null scheme and fails the check. A malformed one makes URI throw, which is
 * caught and treated as unsafe.
 */
private fun isSafeBookUrl(url: String): Boolean = try {
    val uri = URI(url)
    val scheme = uri.scheme?.lowercase()
    (scheme == "https" || scheme == "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
} catch (_: Exception) {
    false
}
