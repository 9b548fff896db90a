/*
 * Fills in a missing cover for one annotation book inside a coroutine. Artwork for its work id
 * comes from the artwork state, or else from the history store. A found cover is saved through
 * readerAnnotations and copied into the matching books entry.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotationBook

internal class ReaderAnnotationCoverUpdate(
    private val book: ReaderAnnotationBook,
    private val app: DorvoliaApplication,
    private val owner: String,
    private val artwork: State<Map<Long, String>>,
    private val books: MutableState<List<ReaderAnnotationBook>>,
) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(p1: CoroutineScope) {
        // Skips books that already have a cover or lack a positive work id.
        if (book.coverUrl != null || book.workId <= 0L) return
        try {
            val cover = artwork.value[book.workId]
                ?: app.historyStore.artworkForWork(owner, book.workId)
            if (cover == null) {
                app.mediaArtwork.request(book.workId)
                return
            }
            app.readerAnnotations.updateCover(book.bookId, cover)
            books.value = books.value.map {
                if (it.bookId == book.bookId) it.copy(coverUrl = cover) else it
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed lookup leaves the cover unchanged.
        }
    } }
