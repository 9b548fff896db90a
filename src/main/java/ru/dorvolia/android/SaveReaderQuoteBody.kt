/*
 * Captures a quote selector off the main thread, then saves the annotation with that selector; a
 * failed capture reports a message instead of saving.
 */
package ru.dorvolia.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderQuoteAnchor

/**
 * Captures the selector for a freshly highlighted quote and persists it.
 */
internal suspend fun saveReaderQuoteBody(
    application: DorvoliaApplication,
    value: ReaderAnnotation,
    book: ReaderBook,
    start: ReaderQuoteAnchor,
    end: ReaderQuoteAnchor,
    onResult: (String) -> Unit,
) {
    val selector = try {
        // The capture runs on Dispatchers.Default, so the caller's dispatcher stays free while it
        // works.
        withContext(Dispatchers.Default) {
            captureSelector(value, book, start, end)
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Any other failure, including the length check in captureSelector, sends a message to
        // onResult and returns without saving.
        onResult("Не удалось сохранить цитату. Выберите меньший фрагмент и повторите.")
        return
    }

    // The stored text is replaced by the selector's exact text, so the text and the selector
    // agree.
    application.saveReaderAnnotation(
        value.copy(text = selector.exact, quoteSelector = selector),
        onResult,
    )
}
