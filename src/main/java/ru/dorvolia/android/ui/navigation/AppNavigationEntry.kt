/*
 * Describes one navigation screen; its id alone forms the state key.
 */
package ru.dorvolia.android.ui.navigation

data class AppNavigationEntry(
    val id: Long,
    val page: String,
    val argument: String = "",
) {
    /** Стабильный ключ состояния экрана. */
    val stateKey: String get() = "screen:$id"
}
