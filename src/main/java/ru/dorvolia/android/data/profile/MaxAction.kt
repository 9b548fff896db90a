/*
 * Each constant carries a fixed wire string; LINK's contains a slash.
 */
package ru.dorvolia.android.data.profile

enum class MaxAction(val wire: String) {
    LINK("link/start"),
    UNLINK("unlink"),
    TEST("test")
}
