/*
 * Holds the reading state of one PDF book in a StateFlow and stores the page position and view
 * options through the application. load starts a loading coroutine that replaces any earlier one.
 * move and options update the state and send a save signal, which the collector started in init
 * debounces into save calls. save does nothing until a document is in the state. onCleared forces
 * a final save and then closes the document.
 */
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
    internal val app = application as DorvoliaApplication
    internal val mutableState = MutableStateFlow(PdfReaderState())
    val state: StateFlow<PdfReaderState> = mutableState.asStateFlow()
    private var loading: Job? = null
    /**
     * With a buffer of one, tryEmit never suspends; if a signal is already pending, a dropped one
     * costs nothing, because save reads the latest state anyway.
     */
    private val saves = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * This stays 0 until load runs, and save only requests a sync when it is above 0.
     */
    internal var bookId: Long = 0
    internal var owner: String = "guest"

    init {
        // частые изменения позиции и настроек сохраняем не чаще раза в 650 мс
        viewModelScope.launch {
            // A save runs only after 650 ms with no new signal, so a burst of moves ends in one
            // stored position.
            saves.debounce(650).collect { save() }
        }
    }

    fun load(bookId: Long, workId: Long, page: Int? = null) {
        val id = bookId
        // A repeated load for the same book is ignored while it is still loading or already open,
        // so a new bookmark page is not applied in either case.
        if (this.bookId == id && loading?.isActive == true) return
        if (this.bookId == id && state.value.document != null) return
        val previous = loading
        previous?.cancel()
        // The id is set before launching, so a repeated load for the same book during loading hits
        // the early return.
        this.bookId = id
        loading = viewModelScope.launch { loadPdf(this, previous, id, page, workId) }
    }

    fun move(page: Int, zoom: Float = 1f, x: Float = 0f, y: Float = 0f) {
        val document = state.value.document ?: return
        // The page is clamped to the document, so with 10 pages a request for page 12 becomes page
        // 9.
        val next = state.value.position.copy(
            page = page.coerceIn(0 until document.pageCount),
            zoom = zoom,
            x = x,
            y = y,
        ).normalized()
        // без изменения позиции не трогаем состояние и не планируем сохранение
        if (next == state.value.position) return
        mutableState.value = state.value.copy(position = next)
        saves.tryEmit(Unit)
    }

    fun cancelLoading() {
        loading?.cancel()
        // cancel does not wait for the job to finish, so the state is reset right away.
        mutableState.value = state.value.copy(
            loading = false,
            downloadFraction = null,
            failure = ApiResult.Failure("Загрузка отменена. Можно открыть PDF позже."),
        )
    }

    fun options(value: PdfOptions) {
        mutableState.value = state.value.copy(options = value.normalized())
        saves.tryEmit(Unit)
    }

    fun save(force: Boolean = false) {
        val document = state.value.document ?: return
        // If the stored savedAt is 1000 and the clock reads 900, the new record gets 1001.
        app.savePdfPosition(
            PdfRecord(
                // +1 мс гарантирует, что новая запись новее прежней
                bookId = bookId,
                position = state.value.position.copy(
                    savedAt = maxOf(System.currentTimeMillis(), state.value.position.savedAt + 1),
                ),
                options = state.value.options,
                totalPages = document.pageCount,
                owner = owner,
            ),
        )
        // A sync is requested only on a forced save, for a real book and a non-guest owner.
        if (force && bookId > 0 && owner != "guest") {
            app.positionSync.requestSoon()
        }
    }

    override fun onCleared() {
        // The forced save runs before the document is closed.
        save(force = true)
        state.value.document?.let(app::closePdfDocument)
    }
}
