/*
 * Maps a ThemeChoice onto the platform's per-app night mode on Android 12 and later, remembering
 * the last choice so repeat calls do nothing.
 */
package ru.dorvolia.android.data.settings

import android.app.UiModeManager
import android.content.Context
import android.os.Build

class AppNightMode(private val context: Context) {
    private var applied: ThemeChoice? = null

    fun apply(choice: ThemeChoice) {
        // AMOLED shares DARK's mode, and applied is recorded even when UiModeManager is
        // unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || applied == choice) return
        val mode = when (choice) {
            ThemeChoice.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
            ThemeChoice.LIGHT -> UiModeManager.MODE_NIGHT_NO
            ThemeChoice.DARK, ThemeChoice.AMOLED -> UiModeManager.MODE_NIGHT_YES
        }
        context.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(mode)
        applied = choice
    }
}
