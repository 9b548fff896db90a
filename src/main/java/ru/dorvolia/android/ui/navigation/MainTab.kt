/*
 * Enumerates six top-level tabs; declaration order fixes each tab's ordinal.
 */
package ru.dorvolia.android.ui.navigation

enum class MainTab {
    HOME,
    FUND,
    MEDIA,
    BIBLE,
    MINE,
    PROFILE,
}
