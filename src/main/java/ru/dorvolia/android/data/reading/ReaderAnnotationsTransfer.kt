/*
 * Runs clearing, export and import of reader annotations as one-at-a-time background jobs on the
 * given scope. The jobs cover the main annotation store plus optional PDF and Bible bookmark
 * stores. Each public entry reads the owner key first, then passes a suspend block to execute.
 * execute claims the busy flag, runs the block on Dispatchers.IO, turns ordinary failures into a
 * fixed message and hands the text to onResult on the main thread. Exports walk each store page by
 * page, using the last record as the cursor. Import stages the chosen document in a cache file,
 * validates every record, and only then writes through the stores.
 */
package ru.dorvolia.android.data.reading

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
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.bible.reader.BibleBookmarksStore
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.reading.pdf.PdfPositionStore

/** File-backed, sequential, cancellable transfer of private reader annotations. */
class ReaderAnnotationsTransfer(
    internal val context: Context,
    private val scope: CoroutineScope,
    internal val store: ReaderAnnotationStore,
    internal val pdfStore: PdfPositionStore? = null,
    internal val bibleStore: BibleBookmarksStore? = null,
    internal val ownerKey: () -> String = { "guest" },
) {
    // Set to true only by execute's compareAndSet, and reset in its finally block, so a failed or
    // cancelled job still frees it.
    internal val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()
    // True only while a clear job runs; it is reset together with busy.
    internal val mutableDeleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = mutableDeleting.asStateFlow()

    init {
        // Removes a staging file left by an import whose finally block never ran, for example when
        // the process died; importFile uses the same path.
        File(context.cacheDir, "reader-annotations-import.json").delete()
    }

    // The PDF and Bible stores are emptied only when clearing all bookmarks (BOOKMARK kind with a
    // null bookId); quote or per-book clears touch only the main store. A missing store adds 0 to
    // the reported total.
    fun clear(kind: ReaderAnnotationKind, bookId: Long?, onResult: (String) -> Unit) {
        val owner = ownerKey()
        execute(
            onResult,
            "Не удалось удалить сохранения. Попробуйте ещё раз.",
            deleting = true,
        ) {
            val pdf = if (kind == ReaderAnnotationKind.BOOKMARK && bookId == null)
                pdfStore?.clearBookmarks(owner = owner) ?: 0 else 0
            val bible = if (kind == ReaderAnnotationKind.BOOKMARK && bookId == null)
                bibleStore?.clear(owner) ?: 0 else 0
            val removed = store.clear(kind, bookId, owner)
            "Удалено записей: ${removed + pdf + bible}."
        }
    }

    // Shortcut for a JSON export of every source with a default selection.
    fun exportFile(uri: Uri, onResult: (String) -> Unit) = exportFile(uri, false, BookmarkExportSelection(), onResult)

    fun exportFile(
        uri: Uri,
        text: Boolean,
        selection: BookmarkExportSelection,
        onResult: (String) -> Unit,
    ) {
        // The owner is captured before launching so the export belongs to one account.
        val owner = ownerKey()
        execute(onResult, "Не удалось перенести записи. Проверьте доступ к файлу и формат JSON (версии 1–4, до 32 МиБ).") {
            // An unknown source fails here, before the target is opened and truncated, and the job
            // reports the failure message.
            require(selection.source in setOf("all", "fb2", "pdf", "bible"))
            // "wt" truncates, so no tail of an older, longer file remains.
            val output = context.contentResolver.openOutputStream(uri, "wt")
                ?: throw IOException()
            output.use {
                BookmarkExport.write(it, text) { emit ->
                    if (selection.source in setOf("all", "fb2")) {
                        // Each page starts after the last record of the previous one, and the loop
                        // ends when a page comes back empty. For example, pages of 3, 3 and 0
                        // records take three calls. With selection.id set, a single lookup runs
                        // and the loop exits after one pass.
                        var sourceCursor: ReaderAnnotation? = null
                        do {
                            val id = selection.id
                            val records = if (id != null) listOfNotNull(store.get(id, owner))
                            else store.page(bookId = selection.bookId, after = sourceCursor, owner = owner)
                            records.forEach { emit(BookmarkExport.fb2(it)) }
                            sourceCursor = records.lastOrNull()
                        } while (sourceCursor != null && selection.id == null)
                    }
                    // A single-bookmark lookup needs both page and bookId. If page is set but
                    // bookId is null, bookmarkPage runs instead, yet the loop still stops after
                    // one pass because selection.page is not null.
                    pdfStore?.takeIf { selection.source in setOf("all", "pdf") }?.let { pdfStore ->
                        var cursor: PdfBookmark? = null
                        do {
                            val pageNumber = selection.page
                            val pageBookId = selection.bookId
                            val records = if (pageNumber != null && pageBookId != null)
                                listOfNotNull(pdfStore.bookmark(pageBookId, pageNumber, owner))
                            else pdfStore.bookmarkPage(selection.bookId, cursor, owner)
                            records.forEach { emit(BookmarkExport.pdf(it)) }
                            cursor = records.lastOrNull()
                        } while (cursor != null && selection.page == null)
                    }
                    bibleStore?.takeIf { selection.source in setOf("all", "bible") }?.let { bibleStore ->
                        var cursor: BibleBookmark? = null
                        do {
                            // Only this loop rechecks the account, once per page. If the account
                            // changes during the Bible part, the job ends with the failure
                            // message.
                            require(ownerKey() == owner) { "Аккаунт изменился" }
                            val id = selection.id
                            val records = if (id != null) listOfNotNull(bibleStore.get(owner, id))
                            else bibleStore.page(owner, cursor, selection.bookSlug)
                            records.forEach { emit(BookmarkExport.bible(it)) }
                            cursor = records.lastOrNull()
                        } while (cursor != null && selection.id == null)
                    }
                }
            }
            "Закладки и цитаты сохранены в ${if (text) "TXT" else "JSON"}."
        }
    }

    // Takes the book header from the first row of booksPage; if there is none, error() turns into
    // the failure message. The writer pulls quote pages itself through the cursor callback.
    fun exportQuotes(bookId: Long, uri: Uri, onResult: (String) -> Unit) {
        execute(onResult, "Не удалось сохранить цитаты в TXT. Проверьте доступ к файлу.") {
            val book = store.booksPage(bookId = bookId).firstOrNull()
                ?: error("Нет сохранений книги")
            val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException()
            output.use {
                ReaderQuotesText.write(it, book) { cursor ->
                    store.page(ReaderAnnotationKind.QUOTE, bookId, cursor)
                }
            }
            "Цитаты книги сохранены в TXT."
        }
    }

    fun importFile(uri: Uri, onResult: (String) -> Unit) {
        // Import belongs to the account that chose the file; later steps
        // fail if the account changes in the meantime.
        val owner = ownerKey()
        // Uses execute's default failure message.
        execute(onResult) {
            // Keep the untrusted file out of process memory and enforce the
            // whole-file 32 MiB limit while streaming, not only lazily at EOF.
            val uploaded = File(context.cacheDir, "reader-annotations-import.json")
            try {
                var streamed = 0L
                val source = context.contentResolver.openInputStream(uri) ?: throw IOException()
                source.use { input ->
                    uploaded.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            // Checked once per chunk, so cancelling the scope stops the copy; the
                            // finally block still removes the partial file.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            streamed += read
                            // The limit is checked after counting and before writing. Exactly 32
                            // MiB (2048 full 16 KiB chunks) passes, but one more byte fails, so
                            // the staged file never exceeds the limit.
                            require(streamed <= 32L * 1024 * 1024) { "Файл больше 32 МиБ" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Validate every record before the first store write.
                uploaded.inputStream().use { json ->
                    ReaderAnnotationsJson.visitRecords(json) { item ->
                        BookmarkExport.validate(item, owner)
                        // A record without a source counts as fb2. A PDF or Bible record without
                        // its store fails validation before any write happens.
                        if (item.optString("source", "fb2") == "pdf")
                            require(pdfStore != null)
                        if (item.optString("source", "fb2") == "bible")
                            require(bibleStore != null)
                    }
                }
                // Last account check before the first store write.
                require(ownerKey() == owner) { "Аккаунт изменился" }
                // The main store imports the whole file and returns its count. The next pass then
                // adds PDF and Bible records one at a time, counting only those whose
                // importBookmark returns true. If the account changes during that pass, the import
                // stops, but writes made before that point are not undone here.
                var added = uploaded.inputStream().use { store.importJson(it, owner = owner) }
                uploaded.inputStream().use { finalJson ->
                    ReaderAnnotationsJson.visitRecords(finalJson) { item ->
                        require(ownerKey() == owner) { "Аккаунт изменился" }
                        val source = item.optString("source", "fb2")
                        if (source == "pdf") {
                            // The non-null assertion relies on the validation pass above, which
                            // already required this store for PDF records.
                            if (pdfStore!!.importBookmark(BookmarkExport.parsePdf(item), owner)) added++
                        } else if (source == "bible") {
                            if (bibleStore!!.importBookmark(BookmarkExport.parseBible(item, owner))) added++
                        }
                    }
                }
            "Добавлено записей: $added. Уже сохранённые закладки и цитаты оставлены."
            } finally {
                // Runs on success, failure and cancellation alike.
                uploaded.delete()
            }
        }
    }

    private fun execute(
        onResult: (String) -> Unit,
        failureMessage: String = "Не удалось перенести записи. Проверьте доступ к файлу и формат JSON (версии 1–4, до 32 МиБ).",
        deleting: Boolean = false,
        operation: suspend () -> String,
    ) {
        // A call made while another job runs gets the wait message at once, and its operation is
        // dropped rather than queued.
        if (!mutableBusy.compareAndSet(false, true)) {
            onResult("Дождитесь завершения текущей операции.")
            return
        }
        // Set before launch, so observers see deleting as soon as busy turns true.
        mutableDeleting.value = deleting
        scope.launch(Dispatchers.IO) {
            try {
                val result = try {
                    operation()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    failureMessage
                }
                // Main.immediate delivers the result directly if the code is already on the main
                // thread, and otherwise posts it there.
                withContext(Dispatchers.Main.immediate) {
                    onResult(result)
                }
            } finally {
                mutableDeleting.value = false
                mutableBusy.value = false
            }
        }
    }
}
