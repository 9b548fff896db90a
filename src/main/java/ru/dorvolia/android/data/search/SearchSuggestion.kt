/*
 * Holds one search result as immutable data; its type is a free-form string rather than an enum,
 * and its nullable ids can each point at a work, author, file or category.
 */
package ru.dorvolia.android.data.search

import ru.dorvolia.android.data.home.PublicationTextPosition

/**
 * The last five properties default to null, so callers can leave them out.
 */
data class SearchSuggestion(
    val id: String,
    val type: String,
    val title: String,
    val description: String?,
    val thumbUrl: String?,
    val author: String?,
    val webUrl: String?,
    val workId: Long?,
    val authorId: Long?,
    val hasAudio: Boolean,
    val hasVideo: Boolean,
    val hasBook: Boolean,
    val fileId: Long? = null,
    val fileKind: String? = null,
    val categoryId: Long? = null,
    val articleTextPosition: PublicationTextPosition? = null,
    val foreignAgentNotice: String? = null,
)
