/*
 * Draws a book's formats as one chip each in a lazy list, being passed in as the list's content
 * lambda. A chip's label gains an "open" suffix when that format is already downloaded, and
 * tapping it hands the book's download target for that format to onChoose.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.lazy.LazyListScope
import ru.dorvolia.android.data.reading.BookReadingKey
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.downloadTarget
import ru.dorvolia.android.ui.theme.DorvoliaColors

internal class BookFormatItems(
    private val formats: List<Pair<WorkBookFormat, BookOpenTarget>>,
    private val downloadedFormats: Set<BookReadingKey>,
    private val book: WorkBook,
    private val onChoose: (BookOpenTarget) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = formats.size,
            key = LazyItemKeyAt({ it.first.url }, formats),
            contentType = LazyItemContentTypeAt(LazyNullItemKey, formats),
        ) { index ->
            val format = formats[index].first
            // Formats already on the device get an "open" hint in their label.
            val downloaded = downloadedFormats.contains(
                BookReadingKey(book.fileId, format.key.lowercase()),
            )
            DownloadChip(
                if (downloaded) "${format.label} · Открыть" else format.label,
                false,
                DorvoliaColors.softSurface,
                { onChoose(book.downloadTarget(format)) },
            )
        }
    }
}
