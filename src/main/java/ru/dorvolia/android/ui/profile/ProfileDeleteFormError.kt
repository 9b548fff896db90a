/*
 * Shows a fixed snackbar message that the account deletion form could not be opened, suspending
 * until it is dismissed.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.material3.SnackbarHostState

suspend fun showDeleteFormError(
    snackbar: SnackbarHostState,
) {
    snackbar.showSnackbar("Не удалось открыть форму удаления аккаунта.")
}
