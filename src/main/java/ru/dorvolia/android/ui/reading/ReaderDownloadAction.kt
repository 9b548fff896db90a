/*
 * Builds a remembered callback that takes a work id and, only when the id is positive, runs the
 * notification permission check before starting the reader download for it on the application
 * object.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.ui.downloads.rememberDownloadNotificationPermission

@Composable
internal fun rememberReaderDownloadAction(): (Long) -> Unit {
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val startWithPermissionCheck = rememberDownloadNotificationPermission()
    // Keyed on both inputs, so the same lambda is reused until the permission launcher or the app
    // changes.
    return remember(startWithPermissionCheck, app) {
        { workId: Long ->
            if (workId > 0L) {
                startWithPermissionCheck { app.readerDownloads.start(workId) }
            }
        }
    }
}
