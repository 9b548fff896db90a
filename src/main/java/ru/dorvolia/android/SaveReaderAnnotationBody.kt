package ru.dorvolia.android

import java.util.concurrent.CancellationException

import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind

/**
 * Persists an annotation whose selector is already captured, attaching the work's artwork
 * when the annotation belongs to a book.
 */
internal suspend fun saveReaderAnnotationBody(
    application: DorvoliaApplication,
    value: ReaderAnnotation,
    owner: String,
    onResult: (String) -> Unit,
) {
    val message = try {
        // Prefer the in-memory artwork cache, fall back to the owner's history.
        val artwork = if (value.bookId > 0L) {
            application.mediaArtwork.images.value[value.workId]
                ?: application.historyStore.artworkForWork(owner, value.workId)
        } else {
            null
        }

        val inserted = application.readerAnnotations.add(
            value.copy(coverUrl = artwork),
            owner,
        )

        // A false result from add means the place is already saved, so the user gets a notice
        // rather than an error.
        if (inserted) {
            if (value.kind == ReaderAnnotationKind.BOOKMARK) "Закладка добавлена" else "Цитата сохранена"
        } else {
            "Это место уже сохранено"
        }
    } catch (cause: CancellationException) {
        // Cancellation must propagate; never swallow it.
        throw cause
    } catch (_: Exception) {
        "Не удалось сохранить запись. Попробуйте ещё раз."
    }

    // Called once and outside the try, so an exception from the callback is not turned into the
    // failure message.
    onResult(message)
}
