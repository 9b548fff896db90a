/*
 * Records a history entry in the history store and then in local statistics. It uses the write's
 * owner or, when that is null, one derived from auth state. Statistics failures are swallowed, and
 * other failures except cancellation are reported.
 */
package ru.dorvolia.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

internal class HistoryWriteHandler(
    private val application: DorvoliaApplication,
) {
    suspend operator fun invoke(write: DorvoliaApplication.HistoryWrite) {
        try {
            // Suspends until auth state is initialized, then maps its owner id to a key through
            // the playback store.
            val owner = write.owner ?: run {
                application.playbackStore.ownerKey(
                    application.auth.state.first { it.initialized }.ownerId,
                )
            }
            application.historyStore.record(
                owner,
                write.entry,
            )
            try {
                application.localStatistics.record(
                    owner,
                    write.entry,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // История уже сохранена; ошибка локальной статистики игнорируется.
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            application.errors.report("Не удалось сохранить запись истории.", error)
        }
    }
}
