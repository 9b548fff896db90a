/*
 * Shows an icon button whose dropdown lets the user export collections to a new JSON document or
 * import them from a picked file, handing the actual transfer to the application's
 * collectionsTransfer. Before a system picker opens, the menu records the current owner and the
 * auth ownerGeneration. The picker callback compares both with the live values and posts a message
 * instead of transferring if either has changed. Transfer results reach onMessage only while the
 * same owner is still shown, and onImported runs only for a successful import.
 */
package ru.dorvolia.android.ui.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun MineCollectionsTransfer(
    owner: String,
    enabled: Boolean,
    onMessage: (String) -> Unit,
    onImported: () -> Unit,
) {
    // The cast throws ClassCastException if the application object is not a DorvoliaApplication.
    val application = LocalContext.current.applicationContext as DorvoliaApplication
    val busy by application.collectionsTransfer.busy.collectAsStateWithLifecycle()
    var menuOpen by remember { mutableStateOf(false) }
    // Saveable so the pending owner and generation survive activity recreation while the picker is
    // in front; with plain remember the callback would see null and reject the file.
    var pendingOwner by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingGeneration by rememberSaveable { mutableStateOf<Long?>(null) }
    // The launcher callbacks are registered once, so they read these holders to get the latest
    // owner and lambdas rather than the values from the first composition.
    val currentOwner = rememberUpdatedState(owner)
    val currentOnMessage = rememberUpdatedState(onMessage)
    val currentOnImported = rememberUpdatedState(onImported)
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val launchedOwner = pendingOwner
        val launchedGeneration = pendingGeneration
        // Only the owner is cleared here; each menu click overwrites both pending values before
        // launching anyway.
        pendingOwner = null
        // Drop the picked file if the account changed while the picker was open.
        if (uri != null) {
            if (launchedOwner != currentOwner.value) {
                currentOnMessage.value("Аккаунт изменился. Повторите перенос лент.")
                return@rememberLauncherForActivityResult
            }
            val currentAuth = application.auth.state.value
            // For example, if the generation was 3 at launch but auth now reports 4 after a
            // re-login with the same owner string, the file is refused; null means the menu never
            // recorded a generation.
            if (launchedGeneration == null || launchedGeneration != currentAuth.ownerGeneration) {
                currentOnMessage.value("Аккаунт изменился. Повторите перенос лент.")
                return@rememberLauncherForActivityResult
            }
        }
        // A cancelled picker yields a null uri and ends silently with no message.
        if (uri != null && launchedOwner != null) {
            // The transfer can finish after an account switch, so the owner is checked again and a
            // stale result is dropped without a message.
            application.collectionsTransfer.exportFile(launchedOwner, uri) { result ->
                if (currentOwner.value == launchedOwner) currentOnMessage.value(result.message)
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val launchedOwner = pendingOwner
        val launchedGeneration = pendingGeneration
        pendingOwner = null
        if (uri != null) {
            if (launchedOwner != currentOwner.value) {
                currentOnMessage.value("Аккаунт изменился. Повторите перенос лент.")
                return@rememberLauncherForActivityResult
            }
            val currentAuth = application.auth.state.value
            if (launchedGeneration == null || launchedGeneration != currentAuth.ownerGeneration) {
                currentOnMessage.value("Аккаунт изменился. Повторите перенос лент.")
                return@rememberLauncherForActivityResult
            }
        }
        if (uri != null && launchedOwner != null) application.collectionsTransfer.importFile(
            launchedOwner,
            uri,
        ) { result ->
            if (currentOwner.value == launchedOwner) {
                // onImported runs before the message so the caller can refresh before the user
                // reads the result.
                if (result.imported) currentOnImported.value()
                currentOnMessage.value(result.message)
            }
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // While a transfer is running, busy disables the button, so a second picker cannot be
        // launched over it.
        IconButton(onClick = { menuOpen = true }, enabled = enabled && !busy) {
            Icon(
                Icons.Outlined.Description,
                "Экспорт и импорт лент",
                tint = if (enabled && !busy) DorvoliaColors.goldInk else DorvoliaColors.muted,
            )
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            containerColor = DorvoliaColors.menuSurface,
        ) {
            DropdownMenuItem(
                text = { Text("Задать файл печати") },
                onClick = {
                    menuOpen = false
                    pendingOwner = owner
                    pendingGeneration =
                        application.auth.state.value.ownerGeneration
                    exportLauncher.launch("dorvolia-collections.json")
                },
            )
            DropdownMenuItem(
                text = { Text("Принять файл печати") },
                onClick = {
                    menuOpen = false
                    pendingOwner = owner
                    pendingGeneration =
                        application.auth.state.value.ownerGeneration
                    importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                },
            )
        }
    }
}
