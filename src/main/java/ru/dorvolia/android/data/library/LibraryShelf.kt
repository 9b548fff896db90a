/*
 * Nine shelves; LibraryRecord stores them by name, so renaming changes valueOf lookups.
 */
package ru.dorvolia.android.data.library

enum class LibraryShelf {
    FAVORITE_WORKS, FAVORITE_AUTHORS, FAVORITE_FILES,
    LATER_WORKS, LATER_FILES, FAVORITE_CAMPAIGNS,
    LATER_CAMPAIGNS, FAVORITE_ARTICLES, LATER_ARTICLES
}
