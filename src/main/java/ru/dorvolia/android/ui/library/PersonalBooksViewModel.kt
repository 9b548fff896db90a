/*
 * Keeps the screen state for the user's own books: the store's book list as it changes, a busy
 * flag, and one error or notice message. Collection of the book list starts as soon as the
 * ViewModel is created. Import and remove both run through a shared guard that refuses a new
 * action while one is running, clears old messages, and turns the outcome into a notice or an
 * error. The UI clears messages by calling dismissMessage.
 */
package ru.dorvolia.android.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParserException
import ru.dorvolia.android.data.reading.PersonalBook
import ru.dorvolia.android.data.reading.PersonalBooksStore

class PersonalBooksViewModel(
    private val store: PersonalBooksStore,
) : ViewModel() {
    private val mutable = MutableStateFlow(PersonalBooksState())
    val state: StateFlow<PersonalBooksState> = mutable.asStateFlow()

    init {
        observe()
    }

    private fun observe() {
        viewModelScope.launch {
            store.books
                .catch {
                    mutable.update {
                        it.copy(error = "Не удалось прочитать свои книги.")
                    }
                }
                .collect { books ->
                    mutable.update { it.copy(books = books) }
                }
        }
    }

    fun import(uri: Uri) {
        execute(
            failure = "Не удалось добавить PDF, FB2 или FB2.ZIP. Проверьте файл и свободное место на телефоне.",
        ) {
            val book = store.import(uri)
            "Книга «${book.title}» добавлена. Нажмите на обложку, чтобы читать."
        }
    }

    fun remove(book: PersonalBook) {
        execute(
            failure = "Не удалось удалить книгу с телефона.",
        ) {
            store.remove(book.bookId)
            // Returning null leaves the notice empty, so a removal shows no message.
            null
        }
    }

    fun dismissMessage() {
        mutable.update { it.copy(error = null, notice = null) }
    }

    // Runs one action at a time; its result becomes the notice, failures become the error.
    private fun execute(
        failure: String,
        action: suspend () -> String?,
    ) {
        // A call made while another action is busy is dropped, not queued.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                val notice = action()
                mutable.update { it.copy(notice = notice) }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation stops the coroutine instead of being
                // shown as an error.
                throw error
            } catch (error: IllegalArgumentException) {
                // The exception's own message is preferred. The generic failure text is used only
                // when that message is null.
                mutable.update { it.copy(error = error.message ?: failure) }
            } catch (error: XmlPullParserException) {
                mutable.update {
                    it.copy(
                        error = "Файл повреждён или не является книгой FB2. Выберите файл с расширением .fb2.",
                    )
                }
            } catch (error: Exception) {
                mutable.update { it.copy(error = failure) }
            } finally {
                // This runs on every path, including cancellation, so busy can never stay stuck at
                // true.
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
