/*
 * Exports and imports the user's collections as JSON through a URI chosen by the user. Each run
 * goes through execute, which lets only one transfer run at a time and records the session when
 * the run starts. It then passes a checked callback that aborts the run once the active account no
 * longer matches that record. Export writes the rail order, the history and the library pages in
 * turn. Import copies the file to the cache, reads it twice and restores items and history in
 * batches. The result is reported to onResult on the main thread.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryStore

// Потоковый перенос коллекций: экспорт пишет страницы из [LibraryStore.exportPage]
// прямо в OutputStream, импорт копирует выбранный файл во временный файл и
// читает JSON, передавая записи в restoreItems/restoreEntries пакетами.
// Все файловые операции выполняются на Dispatchers.IO.
class CollectionsTransfer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val library: LibraryStore,
    private val history: HistoryStore,
    private val session: () -> Pair<String, Long>?,
) {
    /**
     * imported is true only when an import finishes; export and every failure keep it false.
     */
    data class Outcome(val message: String, val imported: Boolean = false)

    /**
     * Raised by compareAndSet in execute and cleared in its finally block; while it is true, new
     * transfer requests are ignored.
     */
    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    init {
        /**
         * Deletes a staging file that an interrupted earlier import may have left behind, using
         * the same name importFile writes to.
         */
        File(context.cacheDir, "collections-import.json").delete()
    }

    fun exportFile(owner: String, uri: Uri, onResult: (Outcome) -> Unit) {
        execute(owner, onResult) { checked ->
            val rails = MineRailOrderStore(context).read()
            val entries = history.list(owner)
            val descriptor =
                context.contentResolver.openOutputStream(uri, "wt")
                    ?: throw IOException("Не удалось открыть файл для сохранения.")
            descriptor.use { output ->
                CollectionsJson.write(output, rails, entries) { shelf, item ->
                    checked()
                    library.exportPage(owner, shelf, item)
                }
            }
            Outcome("Ленты сохранены в файл.")
        }
    }

    fun importFile(owner: String, uri: Uri, onResult: (Outcome) -> Unit) {
        execute(owner, onResult) { checked ->
            val staging = File(context.cacheDir, "collections-import.json")
            // These flags let the finally block tell the stores about partial writes even when the
            // import fails midway.
            var libraryTouched = false
            var historyTouched = false
            var added = 0
            var completed = false
            try {
                val input =
                    context.contentResolver.openInputStream(uri)
                        ?: throw IOException("Не удалось открыть выбранный файл.")
                input.use { source ->
                    staging.outputStream().use { destination ->
                        val buffer = ByteArray(16 * 1024)
                        var copied = 0L
                        while (true) {
                            // Checking on every 16 KiB chunk lets cancellation or an account
                            // switch stop a large copy early.
                            coroutineContext.ensureActive()
                            checked()
                            val read = source.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The limit is checked before writing, so the staging file never grows
                            // past MAX_IMPORT_BYTES; one more byte triggers the error.
                            if (copied > MAX_IMPORT_BYTES) {
                                throw CollectionFileException(
                                    "Размер файла коллекций превышает 32 МиБ.",
                                )
                            }
                            destination.write(buffer, 0, read)
                        }
                    }
                }

                // Первый проход без обработчиков: число сохранений и порядок лент
                // нужны до присвоения часов. Файл читается дважды, чтобы не
                // держать все записи в памяти.
                val counts =
                    staging.inputStream().use { CollectionsJson.visit(it) }
                checked()
                // Clocks are counted down from start plus itemCount; with 3 items and start 10,
                // the items get 13, 12 and 11.
                val start = library.restoreClock(owner, counts.itemCount)
                val itemBatch = ArrayList<LibraryItem>(100)
                val historyBatch = ArrayList<HistoryEntry>(100)
                var index = 0

                // The touched flag is set before restoreItems runs, so a batch that fails partway
                // still triggers notifyRestored.
                suspend fun flushItems() {
                    if (itemBatch.isNotEmpty()) {
                        checked()
                        libraryTouched = true
                        added += library.restoreItems(owner, itemBatch)
                        itemBatch.clear()
                    }
                }

                suspend fun flushHistory() {
                    if (historyBatch.isNotEmpty()) {
                        checked()
                        historyTouched = true
                        history.restoreEntries(owner, historyBatch)
                        historyBatch.clear()
                    }
                }

                // Второй проход — собственно импорт пакетами по 100 записей.
                staging.inputStream().use { source ->
                    CollectionsJson.visit(
                        source,
                        { item ->
                            // Первое в файле сохранение получает самые большие
                            // часы; у всех сохранений часы разные.
                            val clock = Math.addExact(start, (counts.itemCount - index).toLong())
                            itemBatch.add(item.copy(addedAt = clock))
                            index += 1
                            if (itemBatch.size == 100) flushItems()
                        },
                        { entry ->
                            historyBatch.add(entry)
                            if (historyBatch.size == 100) flushHistory()
                        },
                    )
                }
                // Writes out the remaining items of the last batch, which holds fewer than 100.
                flushItems()
                flushHistory()
                // Порядок лент сохраняется последним: прерванный импорт его не меняет.
                checked()
                // The rail order is saved only after every batch has been written.
                MineRailOrderStore(context).save(counts.order)
                completed = true
                Outcome("Ленты загружены. Добавлено сохранений: $added. Текущие коллекции сохранены.", true)
            } finally {
                staging.delete()
                // completed also covers a file with no items, so the library is told about the
                // restore even when it added nothing.
                if (libraryTouched || completed) library.notifyRestored(owner)
                if (historyTouched) history.notifyRestored(owner)
            }
        }
    }

    private fun execute(
        owner: String,
        onResult: (Outcome) -> Unit,
        operation: suspend (() -> Unit) -> Outcome,
    ) {
        // A call made while another transfer runs returns at once, and its onResult is never
        // invoked.
        if (!mutableBusy.compareAndSet(false, true)) return
        // The whole session pair is compared later, so a change to either element aborts the run,
        // as does an owner that does not match the session.
        val startedSession = session()
        val checked: () -> Unit = {
            if (startedSession?.first != owner || session() != startedSession) {
                throw CollectionFileException("Аккаунт изменился. Повторите перенос лент в нужном аккаунте.")
            }
        }
        scope.launch(Dispatchers.IO) {
            val outcome =
                try {
                    checked()
                    operation(checked)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: CollectionFileException) {
                    Outcome(error.message ?: "Не удалось перенести ленты.")
                } catch (_: IOException) {
                    Outcome("Не удалось прочитать или сохранить файл. Проверьте формат JSON и доступ к файлу.")
                } catch (_: Exception) {
                    Outcome("Не удалось перенести ленты. Проверьте выбранный файл и попробуйте ещё раз.")
                } finally {
                    // busy is cleared before onResult runs, so the callback can start another
                    // transfer.
                    mutableBusy.value = false
                }
            // Main.immediate runs onResult without a new dispatch when the caller is already on
            // the main thread.
            withContext(Dispatchers.Main.immediate) { onResult(outcome) }
        }
    }

    private companion object {
        // Наибольший размер импортируемого файла коллекций (32 МиБ).
        const val MAX_IMPORT_BYTES = 32L * 1024 * 1024
    }
}
