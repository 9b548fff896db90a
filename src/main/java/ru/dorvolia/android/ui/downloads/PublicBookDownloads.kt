/*
 * Saves public book files into Downloads from Compose UI and shows a dialog for a saved file that
 * has not been acknowledged. rememberPublicBookDownload returns a callback that, on API 28 and
 * lower without write permission, holds the target in state and requests WRITE_EXTERNAL_STORAGE
 * before calling startDownload. Otherwise the callback calls startDownload directly. startDownload
 * runs inside the notification-permission helper, loads the work page from cache or network, finds
 * the book and queues it in the offline store. PublicBookDownloadHost resumes the queue once and
 * shows the first entry of publicDownloads.
 */
package ru.dorvolia.android.ui.downloads

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.offline.PublicBookFiles
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkApi

@Composable
fun rememberPublicBookDownload(): (BookOpenTarget.External) -> Unit {
    val context = LocalContext.current
    val application = context.applicationContext as DorvoliaApplication
    val scope = rememberCoroutineScope()
    // Holds the one target waiting for the permission result; while it is non-null, the callback
    // ignores further taps.
    var pending by remember { mutableStateOf<BookOpenTarget.External?>(null) }
    val withNotificationPermission = rememberDownloadNotificationPermission()
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val target = pending
        // Cleared before acting on the result, so a later tap can ask again whether the grant
        // succeeded or not.
        pending = null
        if (granted && target != null) {
            startDownload(withNotificationPermission, scope, application, target)
        } else if (target != null) {
            // On denial the target is dropped after reporting; nothing is retried.
            application.errors.report("Разрешите запись, чтобы сохранить книгу в Downloads.")
        }
    }

    // The check runs on every call, so a permission granted in system settings takes effect on the
    // next tap. No storage permission is requested above API 28.
    return { target ->
        val needsLegacyPermission =
            android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        if (needsLegacyPermission) {
            if (pending == null) {
                pending = target
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else startDownload(withNotificationPermission, scope, application, target)
    }
}

private fun startDownload(
    withNotificationPermission: ((() -> Unit) -> Unit),
    scope: CoroutineScope,
    application: DorvoliaApplication,
    target: BookOpenTarget.External,
) {
    // The coroutine is launched only from the callback passed to withNotificationPermission.
    withNotificationPermission {
        scope.launch {
            try {
                // A positive workId uses the cached work, wrapped as Success, or fetches it when
                // the cache has none. A workId of 0 or below resolves the work from the book URL
                // built from bookId.
                val workResult = if (target.workId > 0) {
                    application.offlineStore.cachedWork(target.workId)?.let {
                        ApiResult.Success(it)
                    } ?: WorkApi().get(target.workId)
                } else {
                    WorkApi().resolve("https://library.example/book/${target.bookId}/")
                }
                val page = when (workResult) {
                    is ApiResult.Success -> workResult.value
                    is ApiResult.Failure -> {
                        application.errors.report(workResult.message)
                        // Ends only this coroutine, after the failure message has been reported.
                        return@launch
                    }
                }
                // The page must list a book whose fileId equals target.bookId; otherwise nothing
                // is queued.
                val book = page.books.firstOrNull { it.fileId == target.bookId }
                if (book == null) {
                    application.errors.report("Книга не найдена в произведении.")
                    return@launch
                }
                val queued = application.offlineStore.enqueuePublicBook(
                    page,
                    book,
                    target.format,
                )
                // A false result from enqueuePublicBook is reported as a failure to start the file
                // download.
                if (queued) {
                    application.errors.report(
                        "Сохраняем ${target.format.label} в Downloads. " +
                            "Ход загрузки виден в «Скачанном».",
                    )
                } else {
                    application.errors.report("Не удалось начать загрузку файла.")
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                application.errors.report("Не удалось сохранить книгу. Повторите скачивание.")
            }
        }
    }
}

@Composable
fun PublicBookDownloadHost(enabled: Boolean) {
    val context = LocalContext.current
    val application = context.applicationContext as DorvoliaApplication
    val downloads by application.offlineStore.publicDownloads.collectAsStateWithLifecycle(
        emptyList(),
    )
    // The Unit key runs the resume once each time this host enters composition; cancellation is
    // rethrown as above.
    LaunchedEffect(Unit) {
        try {
            application.offlineStore.resumePublicDownloads()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            application.errors.report("Не удалось восстановить очередь сохранения в Downloads.")
        }
    }
    // Only the first entry in the list is shown. Each button and the dismiss request acknowledge
    // its key.
    val unacknowledged = downloads.firstOrNull()
    // When enabled is false, the dialog is withheld, but the resume effect above has still been
    // launched.
    if (!enabled || unacknowledged == null) return
    AlertDialog(
        onDismissRequest = { application.acknowledgePublicDownload(unacknowledged.key) },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!PublicBookFiles.open(context, unacknowledged)) {
                        // A false result from open means no app opened the file. The entry is
                        // acknowledged in either case.
                        application.errors.report(
                            "Нет приложения для ${unacknowledged.filename}. " +
                                "Файл находится в Downloads.",
                        )
                    }
                    application.acknowledgePublicDownload(unacknowledged.key)
                },
            ) { Text("Открыть файл") }
        },
        dismissButton = {
            TextButton(
                onClick = { application.acknowledgePublicDownload(unacknowledged.key) },
            ) { Text("Не сейчас") }
        },
        title = { Text("Сохранено") },
        text = { Text("Downloads/${unacknowledged.filename}\n\nОткрыть файл в установленном приложении?") },
    )
}
