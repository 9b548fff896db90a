/*
 * Shows an update dialog once the host is ready. It asks the repository for a release and, if one
 * comes back, offers to download, verify and install the APK. The dialog's state lives in
 * remembered Compose values: the release, the verified file, a busy flag, a download percentage
 * and an error message. Installing needs a permission, and when it is missing the settings screen
 * opens through an activity-result launcher whose callback checks again and starts the installer.
 * Failures become messages in the dialog text rather than exceptions.
 */
package ru.dorvolia.android.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import ru.dorvolia.android.data.update.AppRelease
import ru.dorvolia.android.data.update.AppUpdateRepository

@Composable
fun UpdateHost(ready: Boolean) {
    val context = LocalContext.current
    // Keyed on context and given the application context rather than the activity, so
    // recomposition reuses the same repository.
    val repository = remember(context) { AppUpdateRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var verifiedApk by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs when the user returns from the settings screen and reads verifiedApk at that moment, so
    // a file downloaded beforehand is installed without another tap. If the permission is still
    // missing, only the error is set.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val apk = verifiedApk
            if (repository.needsInstallPermission()) {
                error = "Разрешите установку обновлений для Предания в настройках устройства."
            } else if (apk != null) {
                launchInstaller(context, repository, apk) { error = it }
            }
        }

    // Restarts whenever ready changes. A false value returns at once, and any failure other than
    // cancellation leaves release null, so no dialog appears.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        try {
            release = repository.check()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Ошибка проверки игнорируется: диалог обновления просто не показывается.
        }
    }

    if (!ready) return
    // Nothing is drawn until the check has produced a release.
    val current = release ?: return
    // Does nothing while busy, so back or an outside tap can't hide the dialog mid-download.
    fun close() {
        if (!busy) release = null
    }

    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val apk = verifiedApk
                    if (apk != null) {
                        // A file verified earlier skips the download and goes straight to the
                        // permission screen or the installer.
                        if (repository.needsInstallPermission()) {
                            openPermissionSettings(permissionLauncher, repository) { error = it }
                        } else {
                            launchInstaller(context, repository, apk) { error = it }
                        }
                        return@TextButton
                    }
                    scope.launch {
                        // While busy, all buttons are disabled and the text shows progress. The
                        // finally block clears the flag even when the download fails.
                        busy = true
                        error = null
                        try {
                            // Values are read as percent: 45 shows as 45% and fills the bar to
                            // 0.45.
                            val downloaded = repository.download(current) { progress = it }
                            // Stored before the permission branch, so the permission callback and
                            // a later tap on Install reuse the file instead of downloading it
                            // again.
                            verifiedApk = downloaded
                            if (repository.needsInstallPermission()) {
                                openPermissionSettings(permissionLauncher, repository) { error = it }
                            } else {
                                launchInstaller(context, repository, downloaded) { error = it }
                            }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            error = "Не удалось загрузить или проверить APK. Попробуйте ещё раз."
                        } finally {
                            busy = false
                        }
                    }
                },
            ) { Text(if (verifiedApk == null) "Загрузить и установить" else "Установить") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = { release = null }) { Text("Позже") }
            if (!current.required) {
                // Offered only for releases that aren't required. The dialog closes only after
                // skip succeeds.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        scope.launch {
                            try {
                                repository.skip(current)
                                release = null
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                error = "Не удалось сохранить выбор версии."
                            }
                        }
                    },
                ) { Text("Пропустить") }
            }
        },
        title = { Text("Обновление Предания · ${current.versionName}") },
        text = {
            Column {
                Text(
                    when {
                        // Priority runs busy, then error, then the verified notice, then the
                        // notes. So when both error and verifiedApk are set, the error is shown.
                        busy -> "Загружаем и проверяем APK: $progress%"
                        error != null -> error.orEmpty()
                        verifiedApk != null -> "APK проверен. Подтвердите установку в системном окне."
                        else -> current.notes.ifBlank { "Доступна новая версия приложения." }
                    },
                )
                if (busy) LinearProgressIndicator(progress = { progress / 100f })
            }
        },
    )
}

private fun openPermissionSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    repository: AppUpdateRepository,
    onError: (String) -> Unit,
) {
    // A failed launch is reported through onError instead of escaping the click handler.
    try {
        launcher.launch(repository.permissionIntent())
    } catch (_: Exception) {
        onError("На устройстве не удалось открыть разрешение установки APK.")
    }
}

private fun launchInstaller(context: Context, repository: AppUpdateRepository, apk: File, onError: (String) -> Unit) {
    // ActivityNotFoundException is caught first to give its own message. Any other failure gets
    // the generic one.
    try {
        context.startActivity(repository.installerIntent(apk))
    } catch (_: ActivityNotFoundException) {
        onError("На устройстве нет системного установщика APK.")
    } catch (_: Exception) {
        onError("Не удалось открыть установку. Проверьте разрешение в настройках.")
    }
}
