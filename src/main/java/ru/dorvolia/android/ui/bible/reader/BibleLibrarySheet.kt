/*
 * Shows the Bible module library in a bottom sheet, where a signed-in user can import a file
 * through the system document picker, refresh the list and remove modules that are not permanent
 * after a confirmation. BibleLibrarySheet reads everything from BibleReaderState and routes every
 * action to model.modules. BibleLibraryPanel holds no data of its own beyond the pending removal
 * and the owner recorded when the picker was launched. The sheet passes the state's generation as
 * that owner, so a change of generation discards a pending removal and causes a picker result from
 * the earlier generation to be ignored.
 */
package ru.dorvolia.android.ui.bible.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.BibleLibraryModule
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleLibrarySheet(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    onDismiss: () -> Unit,
    onProfile: () -> Unit,
) {
    // Keyed on generation, so the library loads on first composition and again whenever generation
    // changes; recompositions with the same generation do not reload it.
    LaunchedEffect(state.generation) { model.modules.loadLibrary() }
    // Receives the current failure, the busy flag and the generation, with the same library load
    // as its retry action.
    RetryOnConnection(
        failure = state.libraryFailure,
        loading = state.libraryBusy,
        key = state.generation,
        retry = { model.modules.loadLibrary() },
    )
    AppBottomSheet(
        onDismissRequest = onDismiss,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // The generation becomes the panel's owner string; import, refresh and remove go straight
        // to model.modules, and login goes to the caller's profile action.
        BibleLibraryPanel(
            owner = state.generation.toString(),
            authenticated = state.authenticated,
            modules = state.library,
            busy = state.libraryBusy,
            message = state.libraryMessage,
            uploadBytes = state.uploadBytes,
            onImport = { context, uri -> model.modules.importModule(context, uri) },
            onRefresh = model.modules::loadLibrary,
            onRemove = model.modules::removeModule,
            onLogin = onProfile,
            modifier = Modifier.padding(horizontal = 24.dp),
            scrollable = true,
        )
    }
}

@Composable
fun BibleLibraryPanel(
    owner: String,
    authenticated: Boolean,
    modules: List<BibleLibraryModule>,
    busy: Boolean,
    message: String?,
    uploadBytes: Long,
    onImport: (Context, Uri) -> Unit,
    onRefresh: () -> Unit,
    onRemove: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
) {
    val context = LocalContext.current
    // Keyed by owner, so a confirmation left open when generation changes is dropped instead of
    // removing a module chosen from the earlier library.
    var removing by remember(owner) { mutableStateOf<BibleLibraryModule?>(null) }
    // Deliberately not keyed by owner, so the value recorded at launch survives an owner change
    // and the result callback can compare it with the current owner.
    var importOwner by remember { mutableStateOf<String?>(null) }
    // The callback receives a null uri when the user cancels the picker.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        // Only import if the picker was opened for the current owner.
        if (importOwner == owner && authenticated && uri != null) {
            // The application context is passed on, and it is not bound to the lifetime of the
            // current activity.
            onImport(context.applicationContext, uri)
        }
        // Cleared after every result, including a cancel or a stale or unauthenticated result, so
        // each launch must record the owner again.
        importOwner = null
    }
    // Only when scrollable is true is the column capped at 650dp and made to scroll; otherwise it
    // grows with its content. The sheet always passes true.
    val scrollModifier = if (scrollable) {
        Modifier
            .heightIn(max = 650.dp)
            .verticalScroll(rememberScrollState())
    } else Modifier

    // The caller's modifier comes first, so its horizontal padding sits outside the scroll area,
    // while the bottom padding is applied after the scroll and moves with the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(scrollModifier)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Толковая Библия Лопухина и толкования Феофилакта Болгарского доступны всем. " +
                    "Вы можете загрузить свои модули MyBible — переводы, толкования, словари или " +
                    "параллельные места — в формате SQLite или ZIP. После обработки используйте их " +
                    "на сайте и на устройствах вашего аккаунта.",
                color = DorvoliaColors.muted,
                lineHeight = 19.sp,
                fontSize = 13.sp,
            )
            // A signed-out user sees only the login button; import and refresh are hidden, and the
            // empty-list hint further down is also suppressed.
            if (!authenticated) {
                TextButton(onClick = onLogin) {
                    Text("Войти")
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The owner is recorded before launch so that the result callback can match
                    // it.
                    FilledTonalButton(
                        onClick = {
                            importOwner = owner
                            try {
                                // Any MIME type can be picked; whether the file is SQLite or ZIP
                                // is not checked here.
                                picker.launch(arrayOf("*/*"))
                            } catch (_: ActivityNotFoundException) {
                                // The picker never opened, so the recorded owner is reset. An
                                // error is reported only when the application context is a
                                // DorvoliaApplication.
                                importOwner = null
                                (context.applicationContext as? DorvoliaApplication)
                                    ?.errors
                                    ?.report("Нет приложения для выбора файлов.")
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Загрузить модуль")
                    }
                    // Both refresh and import are disabled while busy, so this panel cannot start
                    // a second load or upload during one already running.
                    IconButton(
                        onClick = onRefresh,
                        enabled = !busy,
                    ) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = "Обновить",
                            tint = DorvoliaColors.goldInk,
                        )
                    }
                }
            }
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Upload progress is shown in whole units of 1024 bytes using integer division:
                // 1536 bytes shows 1 КБ, and 1023 bytes is still above zero, so it shows 0 КБ
                // instead of the loading text.
                Text(
                    if (uploadBytes > 0) {
                        "Передано ${uploadBytes / 1_024} КБ"
                    } else {
                        "Загружаем модули…"
                    },
                )
            }
            // Shown whenever it is non-null, whether or not a load is running.
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
        // Requires not busy, so a first load that is still running does not claim the library is
        // empty.
        if (authenticated && !busy && modules.isEmpty()) {
            Text(
                "Модулей пока нет",
                color = DorvoliaColors.muted,
                fontSize = 14.sp,
            )
        }
        // key(module.id) ties each row's composition to its id, so removing or reordering a module
        // does not shift row state onto a neighbour.
        modules.forEach { module ->
            key(module.id) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = DorvoliaColors.softSurface,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                module.title,
                                color = DorvoliaColors.ink,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 23.sp,
                                fontSize = 17.sp,
                            )
                            // Only the exact strings "ready" and "processing" are recognised; any
                            // other status, such as "failed" or an empty string, reads as a
                            // processing error and is drawn in the error colour.
                            Text(
                                when (module.status) {
                                    "ready" -> "Готов к чтению"
                                    "processing" -> "Сервер обрабатывает файл"
                                    else -> "Ошибка обработки"
                                },
                                color = if (module.status == "ready" ||
                                    module.status == "processing"
                                ) {
                                    DorvoliaColors.muted
                                } else {
                                    DorvoliaColors.error
                                },
                                fontSize = 12.sp,
                            )
                        }
                        // Permanent modules get a label in place of the delete button, so this
                        // panel can never queue them for removal.
                        if (module.permanent) {
                            Text(
                                "Общий модуль",
                                color = DorvoliaColors.muted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        } else {
                            // Tapping only records the module; nothing is removed until the dialog
                            // below is confirmed.
                            IconButton(
                                onClick = { removing = module },
                                enabled = !busy,
                            ) {
                                Icon(
                                    Icons.Outlined.DeleteOutline,
                                    contentDescription = "Удалить модуль: ${module.title}",
                                    tint = DorvoliaColors.muted,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog appears while a module is pending. Confirming clears the pending module before
    // calling onRemove with its id. Confirm is disabled while busy, but dismissing and cancelling
    // are always possible.
    removing?.let { module ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        removing = null
                        onRemove(module.id)
                    },
                    enabled = !busy,
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { Text("Отмена") }
            },
            title = { Text("Удалить модуль?") },
            text = { Text(module.title) },
        )
    }
}
