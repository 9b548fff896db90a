/*
 * Keeps the app's own notification toggle in step with the Android notification permission and
 * builds a NotificationPermissionUi from both. The stored enabled flag and the system permission
 * are read as lifecycle-aware states from the repository, and the UI counts as enabled only when
 * both are true. Turning the toggle on saves the flag and rechecks the permission. It then either
 * opens the system notification settings (below API 33) or launches the runtime permission
 * request, whose result callback rechecks again. Failures go to the application's error reporter,
 * while coroutine cancellation is rethrown.
 */
package ru.dorvolia.android.ui.notifications

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.notifications.NotificationsRepository

@Composable
fun rememberNotificationPermission(
    repository: NotificationsRepository,
    requestOnStart: Boolean = false
): NotificationPermissionUi {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val settingsState = repository.settings.state.collectAsStateWithLifecycle()
    val systemPermissionState = repository.systemPermission.collectAsStateWithLifecycle()
    // Saved across configuration changes, so the result callback can still tell a request started
    // by the user's toggle from the startup request.
    var manualRequest by rememberSaveable { mutableStateOf(false) }
    // Blocks overlapping toggle changes. It stays true while a permission dialog is open and is
    // cleared by the result callback.
    var busy by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val openSettingsNeeded = !granted &&
            manualRequest &&
            Build.VERSION.SDK_INT >= 33 &&
            activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            )
        // Reset before anything else, so a later result is not taken for a user request.
        manualRequest = false
        busy = false
        scope.launch {
            try {
                repository.refreshSystemPermission()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                context.reportNotificationFailure()
            }
        }
        if (openSettingsNeeded) context.openAppNotificationSettings()
    }
    // Rechecks the permission each time the screen resumes, for example after returning from the
    // settings screen. awaitCancellation keeps the block suspended until the lifecycle drops below
    // RESUMED.
    LaunchedEffect(repository, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                repository.refreshSystemPermission()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                context.reportNotificationFailure()
            }
            awaitCancellation()
        }
    }
    LaunchedEffect(requestOnStart, repository) {
        // The runtime permission exists only from API 33, so older versions never request at
        // startup.
        if (!requestOnStart || Build.VERSION.SDK_INT < 33) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                repository.refreshSystemPermission()
                // The request is launched only when permission is missing and the settings store's
                // claimStartupPermission returns true.
                if (!repository.systemAllowed() &&
                    repository.settings.claimStartupPermission()
                ) {
                    // Marked as not manual, so a denial here never opens the settings screen.
                    manualRequest = false
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                context.reportNotificationFailure()
            }
            awaitCancellation()
        }
    }
    return NotificationPermissionUi(
        enabled = settingsState.value.enabled && systemPermissionState.value,
        systemAllowed = systemPermissionState.value,
        changeEnabled = { enabled ->
            if (!busy) {
                scope.launch {
                    busy = true
                    try {
                        // Saves and flushes the flag before rechecking the permission.
                        repository.settings.enabled(enabled)
                        repository.settings.flush()
                        repository.refreshSystemPermission()
                        if (enabled && !repository.systemAllowed()) {
                            if (Build.VERSION.SDK_INT < 33) {
                                // Below API 33 there is no runtime request, so the user is sent to
                                // the settings screen.
                                context.openAppNotificationSettings()
                            } else {
                                repository.settings.markPermissionRequested()
                                manualRequest = true
                                // The early return skips the busy reset below, leaving the dialog
                                // result to clear it.
                                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                // busy is cleared by the permission result callback
                                return@launch
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        context.reportNotificationFailure()
                    }
                    // Reached after success, after a reported failure and on the pre-33 settings
                    // path.
                    busy = false
                }
            }
        },
        openSettings = context::openAppNotificationSettings
    )
}

/**
 * Does nothing if the application is not a DorvoliaApplication.
 */
private fun Context.reportNotificationFailure() {
    (applicationContext as? DorvoliaApplication)?.errors?.report("Не удалось изменить уведомления. Попробуйте ещё раз.")
}

/**
 * Opens this package's notification settings page. If starting the activity throws, the error is
 * reported instead of crashing.
 */
private fun Context.openAppNotificationSettings() {
    try {
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    } catch (e: Exception) {
        reportNotificationFailure()
    }
}
