/*
 * Shows a dialog for editing a bookmark's comment and saves it through a suspending callback
 * started in the composable's coroutine scope. The text, the busy flag and the error message are
 * keyed by key, so a different key starts fresh. While a save runs, outside dismissal, both
 * buttons and the field are disabled. A successful save closes the dialog through onDismiss, and a
 * failed one shows an error and lets the user retry.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
internal fun ReaderBookmarkCommentEditor(
    key: String,
    location: String,
    initialNote: String,
    palette: ReaderPalette,
    onSave: suspend (String) -> Unit,
    onDismiss: () -> Unit
) {
    // rememberSaveable keeps the draft across configuration changes. Only a change of key resets
    // it to initialNote, so a new initialNote with the same key leaves the draft untouched.
    val note = rememberSaveable(key) { mutableStateOf(initialNote) }
    // Unlike note, saving and error use plain remember and are not restored after recreation.
    val saving = remember(key) { mutableStateOf(false) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Back presses and outside taps are ignored while saving is true.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    saving.value = true
                    error.value = null
                    scope.launch {
                        try {
                            // The field is disabled during the save, so the text passed here
                            // cannot change while the call runs.
                            onSave(note.value)
                            // This runs only if onSave returns normally, so a failure keeps the
                            // dialog open.
                            onDismiss()
                        } catch (exception: CancellationException) {
                            // Cancellation, for example when the dialog leaves composition, is
                            // rethrown rather than reported as a save error.
                            throw exception
                        } catch (_: Exception) {
                            error.value = "Не удалось сохранить комментарий. Попробуйте ещё раз."
                        } finally {
                            // The busy flag is reset on success, failure and cancellation alike.
                            saving.value = false
                        }
                    }
                },
                enabled = !saving.value
            ) {
                Text(if (saving.value) "Сохранение…" else "Сохранить", color = palette.text)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving.value) {
                Text("Отмена", color = palette.text)
            }
        },
        title = { Text("Комментарий к закладке") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(location, color = palette.secondary)
                // An edit that would exceed 8,192 characters is dropped whole, not truncated, so
                // pasting text that would reach 9,000 keeps the previous value.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { if (it.length <= 8_192) note.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("bookmark-comment"),
                    enabled = !saving.value,
                    label = { Text("Комментарий") },
                    maxLines = 8,
                    minLines = 3,
                    colors = readerFieldColors(palette)
                )
                // The message stays visible until the next save attempt clears it.
                error.value?.let { Text(it, color = palette.accent) }
            }
        },
        containerColor = palette.background,
        titleContentColor = palette.text,
        textContentColor = palette.text
    )
}
