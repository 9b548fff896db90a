/*
 * Packs everything the leave routine needs into a function object, so a no-argument callback can
 * trigger leaving the reader.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.dorvolia.android.DorvoliaApplication

/**
 * The cursor and save holders are MutableState, so leave sees their current values at each call,
 * not the values captured when this object was built.
 */
private class ReaderLeaveCallback(
    private val onBack: () -> Unit,
    private val app: DorvoliaApplication,
    private val owner: String,
    private val userMoved: MutableState<Boolean>,
    private val lastSaved: MutableState<ReaderCursor>,
    private val cursor: MutableState<ReaderCursor>,
    private val rows: List<ReaderRow>,
    private val lastTime: MutableState<Long>,
    private val state: State<ReaderUiState>,
    private val annotationId: String?,
    private val chapterAnchor: String?,
    private val onAnnotationFollowed: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        leave(
            onBack,
            app,
            owner,
            userMoved,
            lastSaved,
            cursor,
            rows,
            lastTime,
            state,
                annotationId,
            chapterAnchor,
            onAnnotationFollowed,
        )
    }
}
