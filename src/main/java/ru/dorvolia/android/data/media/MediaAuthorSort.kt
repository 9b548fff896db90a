/*
 * Lists author sort orders, each with a Russian display title and an API value.
 */
package ru.dorvolia.android.data.media

enum class MediaAuthorSort(val title: String, val apiValue: String) {
    NEW("Сначала новые", "new"),
    NAME("По имени", "name"),
    POPULAR("Популярные", "popular"),
    ;
}
