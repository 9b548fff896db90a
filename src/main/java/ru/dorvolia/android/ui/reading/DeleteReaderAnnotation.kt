/*
 * Deletes one annotation through the application's store and reports any failure other than
 * cancellation through the caller's error state.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation

internal suspend fun deleteReaderAnnotation(app: DorvoliaApplication, entry: ReaderAnnotation, error: MutableState<String?>) {
    try {
        app.readerAnnotations.remove(entry.id)
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as a failed delete.
        throw exception
    } catch (exception: Exception) {
        error.value = "Не удалось удалить запись."
    }
}
