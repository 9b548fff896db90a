/*
 * Loads, refreshes and pins downloaded books, sending negative book IDs to the optional personal
 * store and all other IDs to the network API and the local reader store. For server books, the
 * public calls take a per-book lock and then run unlocked helpers. This keeps the cache check, the
 * conditional download and the save or pin together as one step for each book. Most methods
 * rethrow coroutine cancellation and turn any other exception into null, false or an
 * ApiResult.Failure.
 */
package ru.dorvolia.android.data.reading

import java.util.concurrent.CancellationException

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.KeyedMutex

class ReaderRepository(
    private val api: BookReaderApi,
    private val store: ReaderStore,
    private val personal: PersonalBooksStore? = null,
) {
    /**
     * Locks are keyed by book ID, so calls for one book wait for each other.
     */
    private val locks = KeyedMutex<Long>()

    suspend fun cached(bookId: Long): ReaderCachedBook? = try {
        if (bookId < 0) personal?.cached(bookId) else store.cached(bookId)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    suspend fun refresh(
        bookId: Long,
        cached: ReaderCachedBook?,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): ApiResult<ReaderCachedBook> = locks.withLock(bookId) {
        // If personal is null, the negative ID finds no copy and the result is a non-retryable
        // failure.
        if (bookId < 0) {
            // Personal books use negative IDs and are only read from the local store.
            (cached ?: this.cached(bookId))
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    "Книга удалена с телефона или повреждена. Добавьте тот же FB2 в «Моё» ещё раз.",
                    retryable = false,
                )
        } else {
            // The caller's copy is checked against stored metadata before its etag is sent as the
            // cache validator.
            val trusted = currentCached(bookId, cached)
            refreshUnlocked(bookId, trusted, onProgress)
        }
    }

    // Reuses the supplied copy only while the stored metadata still matches its version and etag.
    private suspend fun currentCached(bookId: Long, supplied: ReaderCachedBook?): ReaderCachedBook? = try {
        val current = store.metadata(bookId)
        when {
            current?.available == true &&
                supplied != null &&
                supplied.book.version == current.version &&
                supplied.etag == current.etag ->
                supplied.copy(pinned = current.pinned, persisted = true)
            // Example: the supplied copy has version 3 and stored metadata says 4. The copy is
            // replaced by the stored one. If the store returns nothing, the supplied copy is kept
            // but marked unpinned and unpersisted, so a later saveOffline saves it instead of
            // pinning.
            supplied != null -> cached(bookId) ?: supplied.copy(
                pinned = false,
                persisted = false,
            )
            else -> cached(bookId)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // If the metadata lookup throws, the supplied copy is kept but treated as not stored.
        supplied?.copy(pinned = false, persisted = false)
    }

    private suspend fun refreshUnlocked(
        bookId: Long,
        cached: ReaderCachedBook?,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): ApiResult<ReaderCachedBook> = try {
        when (val result = api.book(bookId, cached?.etag, onProgress)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val response = result.value
                // An unchanged reply is used only with a cached copy. Without one, the code
                // reaches the null-book check and fails.
                if (response.unchanged && cached != null) {
                    ApiResult.Success(cached)
                } else {
                    val text = response.book
                        ?: return ApiResult.Failure("Сервер не прислал книгу.")
                    // A failed save does not fail the result. The downloaded book is still
                    // returned with persisted false.
                    val persisted = try {
                        store.save(text, response.etag)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        false
                    }
                    // A book that was not stored cannot be pinned, so the store is only asked when
                    // the save succeeded.
                    val pinned = if (persisted) store.isPinned(bookId) else false
                    ApiResult.Success(
                        ReaderCachedBook(
                            book = text,
                            etag = response.etag,
                            pinned = pinned,
                            persisted = persisted,
                        )
                    )
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ApiResult.Failure("Не удалось загрузить полную книгу.")
    }

    suspend fun saveOffline(
        bookId: Long,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): ApiResult<ReaderCachedBook> {
        // The lock is not taken here because refresh takes it itself.
        if (bookId < 0) return refresh(bookId, null, onProgress)
        return locks.withLock(bookId) {
            saveOfflineUnlocked(bookId, onProgress)
        }
    }

    // Falls back to the existing copy when the download fails.
    private suspend fun saveOfflineUnlocked(
        bookId: Long,
        onProgress: (Long, Long) -> Unit,
    ): ApiResult<ReaderCachedBook> = try {
        val cached = cached(bookId)
        // If the download fails but a cached copy exists, that copy is pinned instead. With no
        // copy, the failure is returned unchanged.
        val refreshed = when (val result = refreshUnlocked(bookId, cached, onProgress)) {
            is ApiResult.Success -> result.value
            is ApiResult.Failure -> if (cached != null) cached else return result
        }
        // A copy that is already stored is pinned by its version. Otherwise it is written with the
        // pin set.
        val persisted = if (refreshed.persisted) {
            store.pin(bookId, refreshed.book.version, true)
        } else {
            store.save(refreshed.book, refreshed.etag, pin = true)
        }
        if (persisted) {
            ApiResult.Success(refreshed.copy(
                pinned = true,
                persisted = true,
            ))
        } else {
            // A false result from pin or save is reported as a lack of space and marked not
            // retryable.
            ApiResult.Failure("Недостаточно места для сохранения книги.", retryable = false)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ApiResult.Failure("Не удалось сохранить книгу. Прежняя копия не удалена.", retryable = false)
    }

    suspend fun progress(owner: String, bookId: Long): ReaderProgress? = try {
        if (bookId < 0) personal?.progress(bookId, owner) else store.loadProgress(owner, bookId)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    suspend fun saveProgress(
        owner: String,
        progress: ReaderProgress,
        advanceClock: Boolean = false,
    ): Boolean = try {
        if (progress.bookId < 0) {
            // With no personal store, saving progress for a negative ID returns false.
            personal?.saveProgress(progress, advanceClock, owner) == true
        } else {
            store.saveProgress(owner, progress, advanceClock)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    suspend fun removeOffline(bookId: Long): Boolean = locks.withLock(bookId) {
        // Personal books are never removed through this path, so the call reports false.
        if (bookId < 0) return@withLock false
        try {
            store.removeOffline(bookId)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }
}
