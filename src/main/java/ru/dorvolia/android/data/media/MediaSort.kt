/*
 * Sort orders, each with a display title and an API value.
 */
package ru.dorvolia.android.data.media

enum class MediaSort(val title: String, val apiValue: String) {
    NEW("", "new"),
    POPULAR("", "popular"),
    RECOMMENDED("", "recommended"),
    TITLE("По названию", "title")
}
