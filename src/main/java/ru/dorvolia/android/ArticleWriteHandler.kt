/*
 * Saves an article reading position by passing the triple's three parts in order to the position
 * store, and reports any failure other than cancellation.
 */
package ru.dorvolia.android

import java.util.concurrent.CancellationException

import ru.dorvolia.android.data.content.ArticlePosition

internal class ArticleWriteHandler(
    private val application: DorvoliaApplication,
) {
    suspend operator fun invoke(write: Triple<String, ArticlePosition, String>) {
        try {
            application.articlePositions.save(
                write.first,
                write.second,
                write.third,
            )
        } catch (error: CancellationException) {
            // Rethrown so the coroutine still stops, since the generic catch below would otherwise
            // report cancellation as a save error.
            throw error
        } catch (error: Exception) {
            application.errors.report("Не удалось сохранить место чтения статьи.", error)
        }
    }
}
