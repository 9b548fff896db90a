package ru.dorvolia.android.widget.latest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Загружает одну картинку, занимая слот семафора; любая ошибка, кроме отмены, даёт false.
internal suspend fun fetchArtworkItem(
    slots: Semaphore,
    artwork: LatestWidgetArtwork,
    url: String,
): Boolean {
    return slots.withPermit {
        try {
            // The permit is released even when fetch throws.
            artwork.fetch(url)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling the worker is not turned into false.
            throw error
        } catch (_: Exception) {
            false
        }
    }
}
