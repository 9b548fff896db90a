/*
 * Wraps an action so that on Android 13 and later it waits for the notification permission check
 * or for the answer to a runtime request. A remembered slot holds one pending action. The returned
 * function puts the action there and launches the request. The launcher callback takes the action
 * out, runs it and reports a denial through the application's error reporter. The slot is cleared
 * in the callback, on dispose and when launch throws, so at most one request is open at a time.
 */
package ru.dorvolia.android.ui.downloads

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ru.dorvolia.android.DorvoliaApplication

/**
 * Возвращает функцию, которая выполняет действие, при необходимости (Android 13+)
 * сначала запросив разрешение на уведомления.
 */
@Composable
fun rememberDownloadNotificationPermission(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value
        pending.value = null
        // Действие выполняется при любом ответе; при отказе дополнительно показывается сообщение.
        action?.invoke()
        if (action != null && !granted) {
            (context.applicationContext as? DorvoliaApplication)?.errors
                ?.report("Уведомления выключены. Прогресс и отмена загрузок доступны в «Скачанном».")
        }
    }

    // Clearing the slot on dispose drops any action whose result arrives after the composable
    // leaves, so the callback then finds null and neither runs the action nor reports a denial.
    DisposableEffect(Unit) { onDispose { pending.value = null } }

    return remember(context, launcher) {
        { action: () -> Unit ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                action()
            } else {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
                if (!needsDownloadNotificationPermission(Build.VERSION.SDK_INT, granted)) {
                    action()
                } else if (pending.value == null) {
                    // Действие ждёт ответа на запрос; пока запрос открыт, новые вызовы игнорируются.
                    pending.value = action
                    try {
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } catch (_: Exception) {
                        // Запрос не запустился — выполняем отложенное действие сразу.
                        val skipped = pending.value
                        pending.value = null
                        skipped?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Kept apart from the composable as a plain check: sdk 33 with granted false gives true, while sdk
 * 32 gives false whatever granted is.
 */
fun needsDownloadNotificationPermission(sdk: Int, granted: Boolean): Boolean =
    sdk >= Build.VERSION_CODES.TIRAMISU && !granted
