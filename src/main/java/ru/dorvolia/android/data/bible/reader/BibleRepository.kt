/*
 * Loads a Bible edition by checking an in-memory copy first, then the parsed local store, and
 * otherwise the server, which may answer "unchanged" against a stored etag. One mutex serializes
 * cached and load, so neither reads or replaces last, or writes the store, while the other is
 * running. Results come back as ApiResult. Where a usable older copy exists, most server or parse
 * failures become a success that carries a warning text. All work runs on the IO dispatcher.
 */
package ru.dorvolia.android.data.bible.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import kotlin.coroutines.cancellation.CancellationException

class BibleRepository(
    private val store: BibleStore,
    private val api: SafeApiClient = SafeApiClient()
) {

    private val lock = Mutex()
    /**
     * Holds only the most recently loaded edition, so a request for any other edition misses here
     * and goes to the store.
     */
    private var last: LoadedBible? = null

    internal suspend fun cached(edition: BibleEdition): BibleDocument? =
        withContext(Dispatchers.IO) {
            lock.withLock {
                // A store hit is parsed but not saved to last, so repeated calls for a different
                // edition parse it again each time.
                last?.document?.takeIf { it.edition == edition } ?: store.read(edition)?.let { parseBibleDocument(it, edition) }
            }
        }

    suspend fun load(
        edition: BibleEdition,
        refresh: Boolean = false
    ): ApiResult<LoadedBible> = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                val ready = last?.takeIf { it.document.edition == edition }
                if (ready != null && !refresh) {
                    // The warning is cleared so that a message from an earlier load is not shown
                    // again on a memory hit.
                    return@withLock ApiResult.Success(ready.copy(warning = null))
                }

                val local = store.read(edition)
                val cached = ready?.document
                    ?: local?.let { parseBibleDocument(it, edition) }
                // Without refresh, a readable local copy wins and the server is never asked.
                if (cached != null && !refresh) {
                    val safe = LoadedBible(cached)
                    last = safe
                    return@withLock ApiResult.Success(safe)
                }

                // The stored etag is only sent when a usable local copy exists.
                val known = cached?.let { local?.optString("etag")?.takeIf(String::isNotBlank) }
                when (val remote = api.getBibleDocument(edition.code, known)) {
                    is ApiResult.Failure -> {
                        cached?.let { return@withLock ApiResult.Success(LoadedBible(it, remote.message)) }
                        remote
                    }

                    is ApiResult.Success -> {
                        val bible = remote.value
                        // An unchanged reply keeps the cached document; without a cached copy it
                        // falls through and needs json.
                        if (bible.unchanged && cached != null) {
                            val safe = LoadedBible(cached)
                            last = safe
                            return@withLock ApiResult.Success(safe)
                        }

                        val json = bible.json
                            ?: return@withLock ApiResult.Failure("Сервер не прислал перевод.")
                        val parsed = parseBibleDocument(json, edition)
                            ?: return@withLock if (cached != null) {
                                ApiResult.Success(LoadedBible(cached, "Не удалось проверить обновление. Сохранён прежний перевод."))
                            } else {
                                ApiResult.Failure("Не удалось проверить файл перевода.")
                            }

                        // The new etag is stored inside the JSON itself, so a later refresh can
                        // read it back through optString("etag").
                        json.put("etag", bible.etag)
                        // On a failed write the parsed document is still returned with a warning,
                        // but it is not kept in last.
                        if (!store.writeValidated(edition, json)) {
                            return@withLock ApiResult.Success(LoadedBible(parsed, "Не удалось сохранить перевод. Проверьте свободное место на устройстве."))
                        }
                        val ready = LoadedBible(parsed)
                        last = ready
                        ApiResult.Success(ready)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic catch
                // below as a failure result.
                throw e
            } catch (e: Exception) {
                ApiResult.Failure("Не удалось открыть перевод. Попробуйте ещё раз.")
            }
        }
    }

}
