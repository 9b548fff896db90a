/*
 * Imports a content or file URI into a personal book through PersonalBooksStore and publishes
 * progress as a read-only StateFlow. A call to open marks the state busy, and on success replaces
 * it with the book id and format; on failure it resets the state and passes a user-facing message
 * to reportError. The UI opens bookId and then calls consumed to clear it.
 */
package ru.dorvolia.android.ui.library

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.reading.PersonalBooksStore

internal class IncomingPersonalBookViewModel(
    private val books: PersonalBooksStore,
    private val reportError: (String) -> Unit,
) : ViewModel() {
    private val mutable = MutableStateFlow(IncomingPersonalBookUiState())
    val state: StateFlow<IncomingPersonalBookUiState> = mutable.asStateFlow()
    /**
     * The latest launched coroutine, which open and cancel stop before resetting state.
     */
    private var job: Job? = null

    fun open(uri: Uri) {
        // Other schemes return silently and leave the state untouched.
        if (uri.scheme !in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) return
        // Stops any earlier import so only the newest URI keeps running.
        job?.cancel()
        mutable.value = IncomingPersonalBookUiState(uri = uri, busy = true)
        job = viewModelScope.launch {
            try {
                val opened = books.import(uri)
                // Success clears busy and uri, so only bookId and format remain for the UI to act
                // on.
                mutable.value = IncomingPersonalBookUiState(
                    bookId = opened.bookId,
                    format = opened.format,
                )
            } catch (cause: CancellationException) {
                // Rethrown so cancel() or a newer open is not reported as a failed import.
                throw cause
            } catch (cause: Exception) {
                mutable.value = IncomingPersonalBookUiState()
                // IllegalArgumentException shows its own message, or a generic one if that message
                // is null.
                reportError(
                    when (cause) {
                        is SecurityException -> "Нет доступа к файлу. Откройте PDF или FB2 ещё раз из файлового менеджера."
                        is IllegalArgumentException -> cause.message ?: "Не удалось добавить книгу."
                        else -> "Не удалось добавить книгу. Выберите исправный PDF, FB2 или ZIP с одной книгой FB2."
                    },
                )
            }
        }
    }

    fun consumed() {
        mutable.value = IncomingPersonalBookUiState()
    }

    fun restoreOpening(bookId: Long) {
        // Proceeds only for a negative bookId while nothing is importing or waiting to be opened;
        // for example, -5 loads that book's format, while 5 returns.
        if (
            bookId >= 0L ||
            mutable.value.busy ||
            mutable.value.bookId != null
        ) {
            return
        }
        job = viewModelScope.launch {
            try {
                // A null format from the store falls back to "fb2".
                val format = books.format(bookId) ?: "fb2"
                mutable.value = IncomingPersonalBookUiState(
                    bookId = bookId,
                    format = format,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                reportError("Не удалось открыть сохранённую книгу.")
            }
        }
    }

    fun cancel() {
        job?.cancel()
        mutable.value = IncomingPersonalBookUiState()
    }

    /** True while an import runs; the site-book dialog stays locked meanwhile. */
    val inProgress: Boolean get() = mutable.value.busy

    /** Adds the chosen book link; like [open], only content and file URIs are imported. */
    fun acceptSelected(url: String) = open(Uri.parse(url))

    /** "Continue": the import keeps running and the notice stays until it ends. */
    fun confirmBusy() = Unit

    /** Dismissing the busy notice gives up the running import. */
    fun dismissBusy() = cancel()
}
