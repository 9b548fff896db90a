/*
 * Saves reader progress, tells the write the result and, on success, may request a position sync.
 */
package ru.dorvolia.android

internal suspend fun DorvoliaApplication.saveReaderProgress(write: DorvoliaApplication.ReaderWrite) {
    val saved = reader.saveProgress(
        write.owner,
        write.progress,
        true
    )
    write.onSaved(saved)
    when {
        !saved -> errors.report("Не удалось сохранить позицию книги на устройстве.")
        // A sync needs a positive book id, an urgent write, and an owner equal to the current auth
        // owner's playback key.
        write.progress.bookId > 0L &&
            write.urgent &&
            write.owner == playbackStore.ownerKey(auth.state.value.ownerId) ->
            positionSync.requestSoon()
    }
}
