/*
 * The theme options: follow the system, light, dark, or AMOLED.
 */
package ru.dorvolia.android.data.settings

enum class ThemeChoice { SYSTEM, LIGHT, DARK, AMOLED }
