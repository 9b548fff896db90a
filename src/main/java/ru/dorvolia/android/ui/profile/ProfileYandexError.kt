/*
 * Shows a fixed snackbar message that the browser for Yandex sign-in could not be opened,
 * suspending until dismissed.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.material3.SnackbarHostState

suspend fun showYandexBrowserError(
    snackbar: SnackbarHostState,
) {
    snackbar.showSnackbar("Не удалось открыть браузер для входа через Яндекс.")
}
