/*
 * Shows a download icon whose menu exports a bookmark selection as JSON or plain text through the
 * system create-document picker. Picking a format saves the selection's JSON and the current owner
 * key, then opens the picker. The picker result goes to finishExport, which clears both saved
 * values, refuses to write if the owner key has changed, and otherwise passes the URI and parsed
 * selection to readerAnnotationsTransfer. Messages go to onMessage when it is given, and otherwise
 * to a Toast.
 */
package ru.dorvolia.android.ui.reading

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthState
import ru.dorvolia.android.data.reading.BookmarkExportSelection

/**
 * The label is placed into both menu texts and the icon's content description, so it should read
 * as the object of the export phrase.
 */
@Composable
fun BookmarkExportActions(
    selection: BookmarkExportSelection = BookmarkExportSelection(),
    label: String = "все закладки и цитаты",
    onMessage: ((String) -> Unit)? = null,
) {
    val context: Context = LocalContext.current
    // Outside DorvoliaApplication, such as in a preview, nothing is drawn.
    val app = context.applicationContext as? DorvoliaApplication ?: return
    // While the transfer reports busy, the icon is disabled, so the menu cannot be opened.
    val busy by app.readerAnnotationsTransfer.busy.collectAsStateWithLifecycle()
    var menuExpanded by remember { mutableStateOf(false) }
    // Both pending values are saveable so they survive activity recreation while the picker is in
    // front; with plain remember, finishExport would see null and skip the write.
    var pendingJson by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingOwnerKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Wrapping onMessage keeps a result that arrives later using the latest callback, not the one
    // from the first composition.
    val reportMessage = rememberUpdatedState(onMessage)
    fun finishExport(uri: Uri?, isText: Boolean) {
        // Both values are read and cleared before any early return, so a stale snapshot never
        // carries over to the next result.
        val exported = pendingJson?.let(BookmarkExportSelection::parse)
        pendingJson = null
        val expectedOwnerKey = pendingOwnerKey
        pendingOwnerKey = null
        // The key is recomputed at result time and compared with the one captured on click.
        val currentOwnerKey = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
        // The signed-in account changed while the document picker was open.
        if (uri != null && expectedOwnerKey != currentOwnerKey) {
            val message = "Аккаунт изменился. Откройте экспорт заново."
            reportMessage.value?.invoke(message) ?: Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }
        // A cancelled picker (null uri) or a missing snapshot ends here silently.
        if (uri != null && exported != null) {
            app.readerAnnotationsTransfer.exportFile(uri, isText, exported) { message ->
                reportMessage.value?.invoke(message) ?: Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
    // Both launchers share finishExport, and isText alone selects the output format.
    val jsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        finishExport(uri, isText = false)
    }
    val textLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        finishExport(uri, isText = true)
    }
    Box {
        IconButton(onClick = { menuExpanded = true }, enabled = !busy) {
            Icon(Icons.Outlined.FileDownload, contentDescription = "Экспорт: $label")
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // The pending values are set before launch, so they are present when the result comes
            // back; the file name is only the picker's suggestion.
            DropdownMenuItem(
                text = { Text("Экспортировать $label в JSON") },
                onClick = {
                    menuExpanded = false
                    pendingJson = selection.json()
                    pendingOwnerKey = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
                    jsonLauncher.launch("dorvolia-bookmarks.json")
                },
            )
            DropdownMenuItem(
                text = { Text("Экспортировать $label в TXT") },
                onClick = {
                    menuExpanded = false
                    pendingJson = selection.json()
                    pendingOwnerKey = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
                    textLauncher.launch("dorvolia-bookmarks.txt")
                },
            )
        }
    }
}
