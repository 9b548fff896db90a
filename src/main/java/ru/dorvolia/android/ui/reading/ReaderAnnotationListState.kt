/*
 * Loads one book's saved annotations of a single kind from the store, a page at a time, and
 * exposes them as Compose state. All local state is remembered per owner key, book id and kind, so
 * changing any of them starts again with an empty, loading list. One LaunchedEffect reruns when
 * those keys, the store's change revision or a local retry counter change. Each run either reloads
 * from the first page or appends the page after the last entry.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderAnnotationStore

/**
 * This is a snapshot for one composition. loadMore both fetches the next page and retries after an
 * error.
 */
data class ReaderAnnotationListState(
    val entries: List<ReaderAnnotation>,
    val loading: Boolean,
    val more: Boolean,
    val error: String?,
    val loadMore: () -> Unit,
)

@Composable
internal fun rememberReaderAnnotationList(
    store: ReaderAnnotationStore,
    bookId: Long,
    kind: ReaderAnnotationKind,
): ReaderAnnotationListState {
    val ownerKey = store.ownerKey
    val revision by store.changes.collectAsStateWithLifecycle()
    var entries by remember(ownerKey, bookId, kind) {
        mutableStateOf(emptyList<ReaderAnnotation>())
    }
    var hasMore by remember(ownerKey, bookId, kind) { mutableStateOf(false) }
    var isLoading by remember(ownerKey, bookId, kind) { mutableStateOf(true) }
    var loadErrorMessage by remember(ownerKey, bookId, kind) { mutableStateOf<String?>(null) }
    var retryRevision by remember(ownerKey, bookId, kind) { mutableIntStateOf(0) }
    var loadedRevision by remember(ownerKey, bookId, kind) { mutableStateOf<Long?>(null) }
    LaunchedEffect(ownerKey, bookId, kind, revision, retryRevision) {
        // Start over from the first page when the store has changed since the last load.
        val mustReset = loadedRevision != revision || loadedRevision == null
        // This skips the run when the data is current, there are no more pages and there was no
        // error. Calling loadMore after the last page therefore does nothing.
        if (!mustReset && !hasMore && loadErrorMessage == null) return@LaunchedEffect
        isLoading = true
        try {
            // When appending, the last loaded entry is passed to the store as the paging cursor. A
            // reset passes null to start from the beginning.
            val cursor = if (mustReset) null else entries.lastOrNull()
            val page = store.page(kind, bookId, cursor)
            entries = if (mustReset) page else entries + page
            // A page of exactly 100 entries means more may follow. For example, 100 gives true and
            // 37 gives false. A final page of exactly 100 costs one more request, which returns
            // fewer entries.
            hasMore = page.size == 100
            // The revision is recorded only after a successful load, so a failed reset is
            // attempted again as a reset.
            loadedRevision = revision
            loadErrorMessage = null
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            loadErrorMessage = "Не удалось прочитать сохранения. Попробуйте ещё раз."
        } finally {
            isLoading = false
        }
    }
    return ReaderAnnotationListState(
        entries = entries,
        loading = isLoading,
        more = hasMore,
        error = loadErrorMessage,
        loadMore = { retryRevision += 1 },
    )
}
