/*
 * Lists the search tabs. Each tab pairs a display label with a data-layer SearchScope, and accepts
 * filters suggestions by tab on the client.
 */
package ru.dorvolia.android.ui.search

internal enum class SearchTab(
    val label: String,
    val scope: ru.dorvolia.android.data.search.SearchScope,
) {
    ALL("Все", ru.dorvolia.android.data.search.SearchScope.ALL),
    MEDIA("Медиатека", ru.dorvolia.android.data.search.SearchScope.MEDIA),
    AUTHORS("Авторы", ru.dorvolia.android.data.search.SearchScope.AUTHORS),
    FILES("Файлы", ru.dorvolia.android.data.search.SearchScope.FILES),
    ARTICLES("Статьи", ru.dorvolia.android.data.search.SearchScope.ARTICLES),
    FUND("Фонд", ru.dorvolia.android.data.search.SearchScope.FUND),
    CATEGORIES("Рубрики", ru.dorvolia.android.data.search.SearchScope.CATEGORIES);

    /**
     * Matching uses only the type string and fileId. For example, type video with a non-null
     * fileId passes ALL and FILES but not MEDIA. An unknown type passes ALL, and also FILES when
     * fileId is set.
     */
    fun accepts(item: ru.dorvolia.android.data.search.SearchSuggestion): Boolean = when (this) {
        ALL -> true
        MEDIA -> item.fileId == null && item.type in setOf("work", "audio", "video", "book", "music", "lecture")
        FILES -> item.fileId != null
        AUTHORS -> item.type in setOf("author", "blog_author")
        ARTICLES -> item.type in setOf("blog_post", "bible_post")
        FUND -> item.type in setOf("recipient", "fond_news")
        CATEGORIES -> item.type == "category"
    }
}
