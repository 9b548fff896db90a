/*
 * Shows a short toast about data carried over, ignoring any exception that Toast raises.
 */
package ru.dorvolia.android

import android.widget.Toast

internal fun showLegacyImportToast(application: DorvoliaApplication) {
    try {
        Toast.makeText(
            application,
            "Ваши данные перенесены из старого приложения.",
            Toast.LENGTH_SHORT,
        ).show()
    } catch (_: Exception) {
    }
}
