/*
 * Keeps the reading-tool state for one open book: a quote text source, saved highlight ranges
 * grouped by segment and paragraph, search results and reading pace. setBook must run first,
 * because find, resetPace and moved do nothing until its background job publishes the source.
 * Highlights are rebuilt from the annotation store whenever its change flow emits. Search results
 * are published only while they still match the latest query, page and source. Pace samples come
 * from position changes while active and go into a store whose rate is copied back into the state.
 */
package ru.dorvolia.android.ui.reading

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderPaceSampler
import ru.dorvolia.android.data.reading.ReaderPaceStore
import ru.dorvolia.android.data.reading.ReaderQuoteAnchor
import ru.dorvolia.android.data.reading.ReaderQuoteText
import ru.dorvolia.android.data.reading.ReaderSearchResult
import ru.dorvolia.android.data.reading.resolveReaderQuote
import ru.dorvolia.android.data.reading.searchReaderText

class ReaderToolsController(private val app: DorvoliaApplication, private val scope: CoroutineScope) {
    private var bookJob: Job? = null
    private var searchJob: Job? = null
    private var active = false
    private var book: ReaderBook? = null
    private val mutable = MutableStateFlow(ReaderToolsState())
    val state: StateFlow<ReaderToolsState> = mutable.asStateFlow()
    private val searching = MutableStateFlow(ReaderSearchResult())
    val search: StateFlow<ReaderSearchResult> = searching.asStateFlow()
    private val pace = ReaderPaceStore(app)
    private val sampler = ReaderPaceSampler()

    init {
        // Copies the stored pace rate into the state for as long as the scope lives; any failure
        // other than cancellation ends the copying silently and leaves the last rate in place.
        scope.launch { try { pace.rate.collect { value -> mutable.update { it.copy(rate = value) } } } catch (error: CancellationException) { throw error } catch (_: Exception) {} }
    }

    fun setBook(value: ReaderBook) {
        val current = book
        // The same bookId and version keep the running highlight job and search; a change in
        // either restarts everything below.
        if (current?.version == value.version && current?.bookId == value.bookId) return
        book = value
        bookJob?.cancel()
        searchJob?.cancel()
        sampler.reset()
        searching.value = ReaderSearchResult()
        // Dropping the old source makes find and the pace calls return early until the new book's
        // source is ready.
        mutable.update { it.copy(highlights = emptyMap(), source = null) }
        bookJob = scope.launch(Dispatchers.Default) {
            val source = ReaderQuoteText(value)
            // Stops here if setBook was called again while the text was being built.
            ensureActive()
            mutable.update { it.copy(source = source) }
            // collectLatest cancels a rebuild that is still running when a newer change arrives,
            // so only the newest annotation set is published.
            app.readerAnnotations.changes.collectLatest {
                try {
                    val highlights = linkedMapOf<Pair<String, Int>, MutableList<ReaderSavedHighlight>>()
                    var cursor: ReaderAnnotation? = null
                    // Pages through all quote annotations of the book, keyed by the last one seen.
                    while (true) {
                        ensureActive()
                        val page = app.readerAnnotations.page(ReaderAnnotationKind.QUOTE, value.bookId, cursor)
                        if (page.isEmpty()) break
                        for (annotation in page) {
                            val selector = annotation.quoteSelector ?: continue
                            // Annotations whose quote cannot be resolved or mapped to offsets in
                            // this text are skipped rather than failing the whole rebuild.
                            val anchor = resolveReaderQuote(value, selector, source) ?: continue
                            val start = source.offset(anchor.start) ?: continue
                            val end = source.offset(anchor.end) ?: continue
                            // One quote can cover several paragraphs, so each piece goes under its
                            // own segment-paragraph key, and a key can gather pieces from many
                            // annotations.
                            source.ranges(start, end).forEach {
                                val ranges = highlights.getOrPut(it.segment to it.paragraph) { mutableListOf() }
                                ranges += ReaderSavedHighlight(annotation.id, annotation.colorKey ?: "yellow", it)
                            }
                        }
                        cursor = page.last()
                    }
                    ensureActive()
                    // The identity check discards this map if another book's source has replaced
                    // this one in the meantime.
                    mutable.update { if (it.source !== source) it else it.copy(highlights = highlights) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    app.errors.report("Не удалось показать выделения книги.")
                }
            }
        }
    }

    fun find(query: String, page: Int = 0, debounce: Boolean = true) {
        searchJob?.cancel()
        val source = mutable.value.source ?: return
        // A pasted 1000-character query is searched by its first 256 characters only.
        val bounded = query.take(256)
        searching.value = ReaderSearchResult(bounded, page = page, loading = bounded.isNotBlank())
        searchJob = scope.launch(Dispatchers.Default) {
            // A new call within 250 ms cancels this job during the delay, so fast typing runs only
            // the last query.
            if (debounce) delay(250)
            try {
                val result = searchReaderText(source, bounded, page)
                ensureActive()
                // Only publish if the request is still the current one.
                searching.update { if (it.query != bounded || it.page != page || mutable.value.source !== source) it else result }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Stops here if the job was cancelled after the failure, so a stale error message
                // is never written.
                ensureActive()
                searching.update { if (it.query != bounded || it.page != page || mutable.value.source !== source) it else ReaderSearchResult(bounded, page = page, error = "Не удалось выполнить поиск.") }
            }
        }
    }

    fun setActive(value: Boolean) {
        // Any change of activity drops the sampler's pending position, so time spent inactive is
        // not measured as reading.
        if (active != value) {
            sampler.reset()
        }
        active = value
    }

    fun resetPace(anchor: ReaderQuoteAnchor? = null) {
        sampler.reset()
        // A null anchor only resets; otherwise, when active, the current position seeds the
        // sampler so the next moved call measures from here.
        val current = anchor ?: return
        if (!active) return
        val source = mutable.value.source ?: return
        val offset = source.offset(current) ?: return
        sampler.moved(offset, SystemClock.elapsedRealtime())
    }

    fun moved(anchor: ReaderQuoteAnchor) {
        if (!active) return
        val source = mutable.value.source ?: return
        val offset = source.offset(anchor) ?: return
        // Only when the sampler returns a finished sample is it saved, in its own coroutine so the
        // caller is not blocked.
        val sample = sampler.moved(offset, SystemClock.elapsedRealtime()) ?: return
        scope.launch { try { pace.add(sample) } catch (error: CancellationException) { throw error } catch (_: Exception) {} }
    }

    fun openAnnotation(id: String, onResult: (ReaderAnnotation) -> Unit) {
        // A missing annotation calls nothing and reports nothing; onResult runs inside the scope's
        // coroutine.
        scope.launch { try { val annotation = app.readerAnnotations.get(id); if (annotation != null) onResult(annotation) } catch (error: CancellationException) { throw error } catch (error: Exception) { app.errors.report("Не удалось открыть заметку.") } }
    }
}
