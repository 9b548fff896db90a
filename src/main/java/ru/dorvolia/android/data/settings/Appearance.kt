/*
 * Resolves a ThemeChoice into dark and pure-black flags for the current system mode.
 */
@file:JvmName("AppearanceKt")

package ru.dorvolia.android.data.settings

data class Appearance(val dark: Boolean, val black: Boolean)

fun ThemeChoice.appearance(systemDark: Boolean, defaultDarkIsAmoled: Boolean = false) = when (this) {
    /**
     * A light system with the AMOLED default on gives Appearance(false, false), because black
     * needs both flags.
     */
    ThemeChoice.SYSTEM -> Appearance(systemDark, systemDark && defaultDarkIsAmoled)
    ThemeChoice.LIGHT -> Appearance(dark = false, black = false)
    ThemeChoice.DARK -> Appearance(dark = true, black = defaultDarkIsAmoled)
    ThemeChoice.AMOLED -> Appearance(dark = true, black = true)
}
