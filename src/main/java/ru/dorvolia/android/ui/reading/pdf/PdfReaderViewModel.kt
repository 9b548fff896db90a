package ru.dorvolia.android.ui.reading.pdf

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.data.reading.pdf.PdfRecord

class PdfReaderViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DorvoliaApplication
    private val mutableState = MutableStateFlow(PdfReaderState())
    val state: StateFlow<PdfReaderState> = mutableState.asStateFlow()
    private var loading: Job? = null
    /**
     * A one-slot buffer lets tryEmit succeed without suspending. An extra signal may be dropped,
     * but save reads the latest state, so nothing is lost.
     */
    private val saves = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var bookId: Long = 0
    private var owner: String = "guest"

    init {
        // частые изменения позиции и настроек сохраняем не чаще раза в 650 мс
        viewModelScope.launch {
            saves.debounce(650).collect { save() }
        }
    }

    fun load(id: Long, workId: Long, bookmarkPage: Int? = null) {
        // A repeated load for the same book is ignored while it is still loading or already open,
        // so a new bookmarkPage is not applied in either case.
        if (bookId == id && loading?.isActive == true) return
        if (bookId == id && state.value.document != null) return
        val previous = loading
        previous?.cancel()
        bookId = id
        loading = viewModelScope.launch {
            // отменённая загрузка не должна дописать состояние поверх новой
            previous?.join()
            try {
                state.value.document?.let(app::closePdfDocument)
                val work = app.offlineStore.cachedWork(workId)
                // If the work is not cached, the requested id is used.
                val knownWorkId = work?.id ?: workId
                mutableState.update {
                    it.copy(
                        document = null,
                        loading = true,
                        progress = null,
                        error = null,
                        workId = knownWorkId,
                    )
                }
                // The code waits for auth to initialize so that saved records are read and written
                // under the right owner key.
                val auth = app.authStore.state.first { it.initialized }
                owner = auth.accountKey ?: "guest"

                launch {
                    try {
                        val notice = state.value.foreignAgentNotice
                            ?: app.offlineStore.cachedWork(knownWorkId)?.foreignAgentNotice
                        val fresh = app.mediaNotices.get(knownWorkId, notice)
                        // The book or work may have changed while the notice was being fetched; a
                        // late result for an older book must not overwrite the current notice.
                        if (bookId == id && state.value.workId == knownWorkId) {
                            mutableState.update { it.copy(foreignAgentNotice = fresh) }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // уведомление необязательно: без него PDF всё равно открывается
                    }
                }

                val book = work?.books?.firstOrNull { it.id == id }
                val format = book?.formats?.firstOrNull { it.isPdf }
                if (work == null || book == null || format == null) {
                    mutableState.update {
                        it.copy(loading = false, progress = null, error = ApiResult.Failure("PDF пока недоступен."))
                    }
                    return@launch
                }

                val cached = app.offlineStore.cachedPdfFor(book, format)
                if (!cached.isReady) {
                    val fetched = app.offlineStore.withPdfTarget(cached) { file ->
                        app.offlineStore.fetchPdfForReading(work, book, format, file) { received, total ->
                            mutableState.update {
                                // Progress stays null when the total size is unknown (zero or
                                // less). Otherwise it is a fraction clamped to 0..1: for example,
                                // 3000 of 12000 bytes gives 0.25.
                                it.copy(
                                    progress = total.takeIf { size -> size > 0 }
                                        ?.let { size -> (received.toFloat() / size).coerceIn(0f, 1f) },
                                )
                            }
                        }
                    }
                    if (fetched is ApiResult.Failure) {
                        mutableState.update { it.copy(loading = false, progress = null, error = fetched) }
                        return@launch
                    }
                }

                // This is read again after the download, because the earlier entry describes the
                // cache before the file was fetched.
                val ready = app.offlineStore.cachedPdfFor(book, format)
                var opened: PdfDocument? = null
                withContext(Dispatchers.IO) {
                    opened = PdfDocument.open(ready.file)
                }
                val document = opened ?: return@launch

                val saved = app.pdfRecord(id, owner)
                val start = saved?.position ?: PdfPosition()
                // A bookmark page replaces only the page and keeps the saved zoom and pan. The
                // result is normalized afterwards.
                val position = (if (bookmarkPage != null) start.copy(page = bookmarkPage) else start).normalized()
                mutableState.update {
                    it.copy(
                        document = document,
                        loading = false,
                        progress = null,
                        error = null,
                        position = position,
                        options = saved?.options ?: it.options,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(
                        loading = false,
                        document = null,
                        progress = null,
                        error = ApiResult.Failure("PDF пока недоступен."),
                    )
                }
            }
        }
    }

    fun move(page: Int, zoom: Float = 1f, x: Float = 0f, y: Float = 0f) {
        val document = state.value.document ?: return
        val next = state.value.position.copy(
            page = page.coerceIn(0 until document.pageCount),
            zoom = zoom,
            panX = x,
            panY = y,
        ).normalized()
        // без изменения позиции не трогаем состояние и не планируем сохранение
        if (next == state.value.position) return
        mutableState.value = state.value.copy(position = next)
        saves.tryEmit(Unit)
    }

    /**
     * No document is set after this, so a later load of the same id passes both guards and starts
     * over.
     */
    fun cancelLoading() {
        loading?.cancel()
        mutableState.value = state.value.copy(
            loading = false,
            progress = null,
            error = ApiResult.Failure("Загрузка отменена. Можно открыть PDF позже."),
        )
    }

    fun options(value: PdfOptions) {
        mutableState.value = state.value.copy(options = value.normalized())
        saves.tryEmit(Unit)
    }

    fun save(urgent: Boolean = false) {
        // Nothing is saved until a document is open, because the record needs its page count.
        val document = state.value.document ?: return
        app.savePdfPosition(
            PdfRecord(
                // +1 мс гарантирует, что новая запись новее прежней
                bookId = bookId,
                position = state.value.position.copy(
                    savedAt = maxOf(System.currentTimeMillis(), state.value.position.savedAt + 1),
                ),
                options = state.value.options,
                pageCount = document.pageCount,
                owner = owner,
            ),
        )
        // Sync is requested only for urgent saves of a real book by a signed-in owner.
        if (urgent && bookId > 0 && owner != "guest") {
            app.positionSync.requestSoon()
        }
    }

    override fun onCleared() {
        // Saving runs before closing because save reads the page count from the open document.
        save(urgent = true)
        state.value.document?.let(app::closePdfDocument)
    }
}
