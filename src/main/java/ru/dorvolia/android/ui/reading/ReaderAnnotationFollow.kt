/*
 * Moves the reader to one saved annotation. follow first turns the annotation into a reading
 * position for this book, then builds a cursor from it over the given rows and passes that cursor
 * to jump together with the reader state it updates. Only after jump returns does it close the
 * saved list and show the chrome. followingSaved is cleared on every exit path.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.ReaderSearchHit
import ru.dorvolia.android.data.reading.resolveReaderAnnotationPosition

/**
 * Every field is handed in by the caller, and most are shared MutableState holders that jump reads
 * or writes. Nothing is copied, so changes show up in the caller's state right away.
 */
private class ReaderAnnotationFollow(
    private val book: ReaderBook,
    private val entry: ReaderAnnotation,
    private val rows: List<ReaderRow>,
    private val selectedHit: MutableState<ReaderSearchHit?>,
    private val model: ReaderViewModel,
    private val cursor: MutableState<ReaderCursor?>,
    private val lastTime: MutableState<Long>,
    private val state: State<ReaderUiState>,
    private val returnHistory: ReaderReturnHistory,
    private val userMoved: MutableState<Boolean>,
    private val restoreSerial: MutableIntState,
    private val app: DorvoliaApplication,
    private val owner: String,
    private val lastSaved: MutableState<ReaderCursor?>,
    private val annotationId: String?,
    private val chapterAnchor: String?,
    private val onAnnotationFollowed: () -> Unit,
    private val chrome: MutableState<Boolean>,
    private val savedOpen: MutableState<Boolean>,
    private val followingSaved: MutableState<Boolean>,
) {
                // Jumps to the saved annotation, closes the saved list and shows the reader chrome.
                suspend fun follow() {
                try {
                    // This runs before any state is touched, so if resolving fails, the selected
                    // hit, the cursor and the saved list all stay as they were.
                    val progress: ReaderProgress = resolveReaderAnnotationPosition(book, entry)
                    // The selected search hit is cleared before moving, so a highlighted hit is
                    // not left behind at the new position.
                    selectedHit.value = null
                    jump(
                        model,
                        rows,
                        cursor,
                        lastTime,
                        state,
                        returnHistory,
                        userMoved,
                        restoreSerial,
                        app,
                        owner,
                        lastSaved,
                        annotationId,
                        chapterAnchor,
                        onAnnotationFollowed,
                        chrome,
                        restoreBookCursor(book, rows, progress),
                    )
                    // These two lines are reached only if jump completes without throwing. On
                    // failure or cancellation the saved list stays open.
                    savedOpen.value = false
                    chrome.value = true
                } finally {
                    // The flag is cleared in finally, so it drops on success, on an exception and
                    // on coroutine cancellation.
                    followingSaved.value = false
                }
                }
}
