package ru.dorvolia.android.data.media

sealed interface MediaSiteRoute {
    data class Catalog(
        val view: MediaView,
        val sort: MediaSort = MediaSort.NEW,
        val material: String = "all"
    ) : MediaSiteRoute
    data class Category(val value: MediaCategory) : MediaSiteRoute
    data class Author(val id: Long) : MediaSiteRoute
    data class Topic(val value: MediaTopic) : MediaSiteRoute
}
