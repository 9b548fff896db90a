package ru.dorvolia.android.data.settings

/**
 * appearance() only sets black together with dark.
 */
data class Appearance(val dark: Boolean, val black: Boolean)
