/*
 * States a home screen connection can be in while checking the network and backend.
 */
package ru.dorvolia.android.ui.home

enum class HomeConnection {
    CHECKING,
    ONLINE,
    OFFLINE,
    BACKEND_UNAVAILABLE,
}
