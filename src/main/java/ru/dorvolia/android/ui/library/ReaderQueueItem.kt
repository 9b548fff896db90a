/*
 * Composable renderer for one entry of the reader download queue. It places a ReaderQueueRow in a
 * box whose width is fixed at cardWidth and wires its cancel button to the application's reader
 * downloads. The cancel lambda is remembered per app and book id, so recompositions with the same
 * keys reuse it. A failed cancel posts a message into the shared message state.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderDownloadState

internal class ReaderQueueItem(
    private val cardWidth: Dp,
    private val app: DorvoliaApplication,
    private val messageState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(entry: Map.Entry<Long, ReaderDownloadState>) {
        val bookId = entry.key
        val state = entry.value
        Box(Modifier.width(cardWidth), contentAlignment = Alignment.TopStart) {
            // Keyed on app and bookId, so a different book in this slot gets a fresh lambda
            // instead of cancelling the old id.
            val onCancel = remember(app, bookId) {
                {
                    // cancel returns false when it fails, and only then is the error message set.
                    if (!app.readerDownloads.cancel(bookId)) {
                        setMessage(messageState, "Не удалось отменить загрузку книги.")
                    }
                }
            }
            ReaderQueueRow(
                id = bookId,
                state = state,
                onCancel = onCancel,
            )
        }
    }
}
