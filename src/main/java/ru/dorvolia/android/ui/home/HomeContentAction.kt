/*
 * Names the three ways a home content item can be used.
 */
package ru.dorvolia.android.ui.home

enum class HomeContentAction {
    WATCH,
    LISTEN,
    READ,
}
