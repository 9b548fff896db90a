package ru.dorvolia.android.data.content

/**
 * Built by parseContent, title is never blank and footnote lists are never empty.
 */
data class ContentPage(
    val title: String,
    val author: String?,
    val date: String?,
    val imageUrl: String?,
    val webUrl: String?,
    val blocks: List<ContentBlock>,
    /** Блоки сносок по их id. */
    val footnotes: Map<String, List<ContentBlock>> = emptyMap(),
    /** Тип страницы из ответа. */
    val kind: String? = null,
)
