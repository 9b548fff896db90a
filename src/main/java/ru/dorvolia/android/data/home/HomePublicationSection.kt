/*
 * Publication sections; fromBlockId returns the one whose API value equals the block id, otherwise
 * null.
 */
package ru.dorvolia.android.data.home

enum class HomePublicationSection(val apiValue: String) {
    Media("media"),
    Blog("blog"),
    Bible("bible");

    companion object {
        fun fromBlockId(id: String): HomePublicationSection? =
            entries.firstOrNull { it.apiValue == id }
    }
}
