/*
 * Shows a bottom sheet for editing the color and note of a highlighted passage in the reader, and
 * opens it for a stored annotation. ReaderExistingAnnotationEditor sends bookmarks to a separate
 * comment editor and all other kinds to ReaderAnnotationEditor. It holds the saving flag and error
 * message, which the editor only displays. The editor keeps the chosen color and draft note and
 * returns both through onSave. The wrapper then runs the store edit in a coroutine, dismisses on
 * success and shows a retry message on failure.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderAnnotationStore
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The caller owns saving and error. While saving is true, this composable disables the note field
 * and save button and ignores dismissal.
 */
@Composable
fun ReaderAnnotationEditor(
    key: String,
    text: String,
    initialColor: String?,
    initialNote: String,
    palette: ReaderPalette,
    saving: Boolean = false,
    error: String? = null,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on key, so opening a different annotation starts a fresh draft instead of reusing the
    // previous color and note. A null initialColor falls back to "yellow".
    var colorKey by rememberSaveable(key) { mutableStateOf(initialColor ?: "yellow") }
    var note by rememberSaveable(key) { mutableStateOf(initialNote) }
    // The first value of each pair is the key passed to readerHighlightColor and onSave. The
    // second is the chip label.
    val colors = listOf(
        "yellow" to "Жёлтый",
        "green" to "Зелёный",
        "blue" to "Голубой",
        "pink" to "Розовый",
        "purple" to "Лиловый"
    )
    // Dismiss requests are dropped while saving, so the sheet cannot close in the middle of a
    // store edit.
    AppBottomSheet(
        onDismissRequest = { if (!saving) onDismiss() },
        containerColor = palette.background,
        contentColor = palette.text,
        scrimColor = DorvoliaColors.sheetScrim
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Выделение и заметка", style = MaterialTheme.typography.headlineSmall)
            // Long passages are cut to 1200 characters, and the ellipsis is added only when the
            // text was longer. For example, a 1500-character passage shows its first 1200
            // characters followed by "…".
            Text(text.take(1200) + if (text.length > 1200) "…" else "", color = palette.secondary, style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Inside this lambda, key is the color key and shadows the key parameter. The dot
                // forces alpha to 1, while the selected chip container uses the highlight color
                // unchanged.
                colors.forEach { (key, label) ->
                    FilterChip(
                        selected = key == colorKey, onClick = { colorKey = key }, label = { Text(label) },
                        leadingIcon = { Box(Modifier.size(16.dp).background(readerHighlightColor(key).copy(alpha = 1f), CircleShape)) },
                        colors = FilterChipDefaults.filterChipColors(
                            labelColor = palette.text, selectedContainerColor = readerHighlightColor(key), selectedLabelColor = palette.text
                        )
                    )
                }
            }
            OutlinedTextField(
                value = note,
                onValueChange = { if (it.length <= 8192) note = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("Заметка") },
                supportingText = { Text("${note.length} / 8192") },
                maxLines = 8,
                minLines = 3,
                colors = readerFieldColors(palette)
            )
            error?.let { Text(it, color = palette.accent) }
            Button(
                onClick = { onSave(colorKey, note) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving
            ) { Text(if (saving) "Сохранение…" else "Сохранить") }
        }
    }
}

@Composable
fun readerFieldColors(palette: ReaderPalette): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = palette.text,
    unfocusedTextColor = palette.text,
    cursorColor = palette.accent,
    focusedBorderColor = palette.accent,
    unfocusedBorderColor = palette.secondary,
    focusedLabelColor = palette.secondary,
    unfocusedLabelColor = palette.secondary,
    focusedSupportingTextColor = palette.secondary,
    unfocusedSupportingTextColor = palette.secondary
)

@Composable
fun ReaderExistingAnnotationEditor(
    entry: ReaderAnnotation,
    store: ReaderAnnotationStore,
    palette: ReaderPalette,
    onDismiss: () -> Unit
) {
    // Bookmark comments are saved directly in the callback with a null color key. They get none of
    // the saving or error handling below.
    if (entry.kind == ReaderAnnotationKind.BOOKMARK) {
        // The location falls back to a 1-based chapter number when the chapter title is blank, so
        // chapterIndex 0 shows "Глава 1".
        ReaderBookmarkCommentEditor(
            key = entry.id,
            location = entry.chapter.ifBlank { "Глава ${entry.position.chapterIndex + 1}" },
            initialNote = entry.note,
            palette = palette,
            onSave = { value -> store.edit(entry.id, null, value) },
            onDismiss = onDismiss
        )
        return
    }
    // Plain remember keyed by the entry id, so switching entries clears a stale saving flag or
    // error. This state is not restored after a configuration change.
    var saving by remember(entry.id) { mutableStateOf(false) }
    var saveError by remember(entry.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    ReaderAnnotationEditor(
        key = entry.id,
        text = entry.text,
        initialColor = entry.colorKey,
        initialNote = entry.note,
        palette = palette,
        saving = saving,
        error = saveError,
        onSave = { colorKey, note ->
            if (!saving) {
                // Setting saving before launching makes a second tap fail the check above. It also
                // disables the inputs until the edit finishes.
                saving = true
                saveError = null
                scope.launch {
                    try {
                        store.edit(entry.id, colorKey, note)
                        onDismiss()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so that leaving the composition cancels the
                        // edit instead of showing the failure message.
                        throw cancelled
                    } catch (e: Exception) {
                        saveError = "Не удалось сохранить заметку. Попробуйте ещё раз."
                    } finally {
                        // Runs after success, failure and cancellation alike, so the inputs are
                        // re-enabled for a retry after an error.
                        saving = false
                    }
                }
            }
        },
        onDismiss = onDismiss
    )
}
