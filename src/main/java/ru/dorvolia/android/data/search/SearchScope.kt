/*
 * Lists the search scopes, each paired with a lowercase string value.
 */
package ru.dorvolia.android.data.search

enum class SearchScope(val value: String) {
    ALL("all"),
    MEDIA("media"),
    FILES("files"),
    AUTHORS("authors"),
    ARTICLES("articles"),
    FUND("fund"),
    CATEGORIES("categories"),
}
