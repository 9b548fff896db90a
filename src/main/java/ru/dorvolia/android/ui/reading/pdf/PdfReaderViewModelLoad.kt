/*
 * Opens a PDF for the reader view model and publishes it through mutableState one step at a time.
 * It waits for any earlier load, then restores the best reading position and options. It then
 * finds the file in the PDF cache, among personal books, in the offline store or by download, and
 * opens it. loadPdf drives this path, downloadPdf reports progress while a file is fetched, and
 * loadWorkBooks runs separately afterwards to refresh the foreign agent notice. Any failure other
 * than cancellation ends with loading false and a failure message, and a document that was opened
 * but never reached state is closed in finally.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.pdf.CachedPdf
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import java.io.File
import kotlinx.coroutines.flow.update
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.openTargets

internal suspend fun PdfReaderViewModel.loadPdf(
    scope: CoroutineScope,
    previous: Job?,
    id: Long,
    bookmarkPage: Int?,
    workId: Long
) {
    // Declared outside the try so that finally can close a document opened just before a
    // cancellation or failure.
    var opened: PdfDocument? = null
    try {
        // Waits for the previous load to finish before resetting state, so its late writes cannot
        // land on top of this load's state.
        previous?.join()
        mutableState.value = PdfReaderState()
        // An id of zero throws here and ends as the generic open failure below; positive ids are
        // catalog files and negative ids are personal books.
        require(id != 0L)
        val store = app.playbackStore
        // Suspends until auth is initialized, so the owner key belongs to the real account rather
        // than to an unfinished sign-in.
        val auth = app.auth.state.first { it.initialized }
        owner = store.ownerKey(auth.ownerId)
        val saved = app.pdfPositions.load(id)
        // Account positions are looked up only for positive ids.
        val remote = id.takeIf { it > 0 }?.let { app.accountState.pdf(owner, it) }
        // The local position counts only if it belongs to this owner or to "guest"; the newer
        // savedAt wins, so local 100 against remote 200 picks the remote one.
        val best = listOfNotNull(
            saved?.takeIf { it.owner == owner || it.owner == "guest" },
            remote
        ).maxByOrNull { it.position.savedAt }
        val bookmark = bookmarkPage?.let { app.pdfPositions.bookmark(id, it) }
        val book = app.pdfPositions.booksPage(bookId = id).firstOrNull()
        val loaded = state.value
        // Position order is bookmark, then best saved, then the first page; options come only from
        // the local save; personal books always get workId 0.
        mutableState.value = loaded.copy(
            position = bookmark?.position()
                ?: best?.position
                ?: PdfPosition(),
            options = saved?.options
                ?: PdfOptions(theme = app.readerPreferences.read().background),
            workId = if (id >= 0) workId.takeIf { it > 0 } ?: book?.workId ?: 0L else 0L,
            coverUrl = book?.coverUrl
        )
        var cached = if (id >= 0) app.pdfFiles.cached(id) else app.personalBooks.pdf(id)
        // A personal book whose file is gone fails here with no fallback.
        check(id >= 0 || cached != null) { "Личный PDF удалён" }
        // When nothing is cached, an existing offline download is used if it is this file, of kind
        // book, in PDF format (case-insensitive), and still on disk.
        if (cached == null && workId > 0) {
            app.offlineStore.entriesForWork(workId)
                .firstOrNull {
                    it.fileId == id && it.kind == "book" && it.format.equals("pdf", true) &&
                        it.localFile?.isFile == true
                }
                ?.localFile
                ?.let {
                    cached = CachedPdf(
                        it,
                        app.offlineStore.cachedWork(workId)?.books
                            ?.firstOrNull { file -> file.fileId == id }?.title ?: "PDF"
                    )
                }
        }
        if (cached == null) {
            // Prefers the offline copy of the work over the network; without a workId the work is
            // resolved from the book's address instead.
            val resolved = if (workId > 0) {
                app.offlineStore.cachedWork(workId)?.let { ApiResult.Success(it) }
                    ?: WorkApi().get(workId)
            } else WorkApi().resolve("https://books.example/book/$id/")
            when (resolved) {
                is ApiResult.Success -> {
                    val result = resolved.value
                    val file = result.books.firstOrNull { it.fileId == id } ?: error("Нет книги")
                    // Takes the format of the first open target that is a PDF and passes it to
                    // downloadPdf along with the file supplied by pdfFiles.get.
                    val target = file.openTargets()
                        .firstOrNull { it.second is BookOpenTarget.Pdf }
                        ?.first ?: error("Нет PDF")
                    mutableState.value = state.value.copy(
                        title = file.title,
                        workId = result.id,
                        coverUrl = result.cover,
                        foreignAgentNotice = result.foreignAgentNotice
                    )
                    cached = when (
                        val fetched = app.pdfFiles.get(
                            id,
                            file.title
                        ) { downloadPdf(result, file, target, it) }
                    ) {
                        is ApiResult.Success -> fetched.value
                        is ApiResult.Failure -> {
                            // The download failure is shown as returned; opened is still null, so
                            // finally closes nothing.
                            mutableState.value = state.value.copy(
                                loading = false,
                                failure = fetched
                            )
                            return
                        }
                    }
                }

                is ApiResult.Failure -> {
                    mutableState.value = state.value.copy(loading = false, failure = resolved)
                    return
                }
            }
        }
        val loadedCache = checkNotNull(cached)
        mutableState.value = state.value.copy(title = loadedCache.title)
        // The notice loads in viewModelScope, so it does not hold up opening the document.
        state.value.workId
            .takeIf { it > 0 }
            ?.let { viewModelScope.launch { loadWorkBooks(it, id) } }
        // The document is stored inside the non-cancellable block so it is always closed in finally.
        withContext(NonCancellable + Dispatchers.IO) { opened = PdfDocument.open(loadedCache.file) }
        // If the load was cancelled while the non-cancellable open ran, this throws, and finally
        // closes the new document because state does not yet hold it.
        scope.ensureActive()
        val doc = checkNotNull(opened)
        // The saved page is clamped to the document, so page 40 in a 25-page PDF becomes 24; a
        // document with no pages makes the range empty and ends in the generic failure.
        mutableState.value = state.value.copy(
            document = doc,
            loading = false,
            downloadFraction = null,
            position = state.value.position.copy(page = state.value.position.page.coerceIn(0 until doc.pageCount))
        )
        if (id < 0) app.personalBooks.opened(id)
        // Without a cover URL, the artwork already loaded for this workId is used.
        app.pdfPositions.updateBook(
            id,
            loadedCache.title,
            state.value.workId,
            state.value.coverUrl
                ?: app.mediaArtwork.images.value[state.value.workId]
        )
        // A cover is made only when the book already had an entry in the books page.
        if (book != null) {
            // Failing to create a cover does not stop the reader from opening.
            try {
                app.pdfPositions.ensureCover(id, doc)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        save()
    } catch (e: CancellationException) {
        throw e
    } catch (e: SecurityException) {
        // A SecurityException from opening is reported as a protected or unreadable PDF.
        mutableState.value = state.value.copy(
            loading = false,
            failure = ApiResult.Failure("PDF защищён паролем или недоступен для чтения.", false)
        )
    } catch (_: Exception) {
        mutableState.value = state.value.copy(
            loading = false,
            failure = ApiResult.Failure("Не удалось открыть PDF. Проверьте загрузку и повторите.")
        )
    } finally {
        // The document handed to state stays open for the reader; only one that never reached
        // state is closed here.
        opened?.takeIf { it !== state.value.document }?.let { app.closePdfDocument(it) }
    }
}

/** Downloads the work's PDF format into [target], reporting the download fraction meanwhile. */
private suspend fun PdfReaderViewModel.downloadPdf(
    page: WorkPage,
    book: WorkBook,
    format: WorkBookFormat,
    target: File,
): ApiResult<Unit> = app.offlineStore.fetchPdfForReading(page, book, format, target) { received, total ->
    // Unknown or empty totals leave the fraction null; 3000 of 12000 bytes gives 0.25.
    mutableState.update {
        it.copy(downloadFraction = total?.takeIf { size -> size > 0 }?.let { size -> (received.toFloat() / size).coerceIn(0f, 1f) })
    }
}

/**
 * Fetches the work's foreign agent notice. It is optional: a failure leaves the PDF open without
 * it, and a late result for another book or work is dropped.
 */
private suspend fun PdfReaderViewModel.loadWorkBooks(workId: Long, id: Long) {
    try {
        // Prefers the notice already in state, then the one in the offline copy of the work, as
        // the value passed to mediaNotices.
        val notice = state.value.foreignAgentNotice ?: app.offlineStore.cachedWork(workId)?.foreignAgentNotice
        val fresh = app.mediaNotices.get(workId, notice)
        if (bookId == id && state.value.workId == workId) mutableState.update { it.copy(foreignAgentNotice = fresh) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}
