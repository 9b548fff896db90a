package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.data.search.resultKey

/**
 * A search result as a home card: articles and fund entries keep their home sections, results
 * with a work become media cards. The id is the result key, so cards map back to their result.
 */
internal fun SearchSuggestion.asHomeItem(): HomeItem = HomeItem(
    id = resultKey,
    section = when (type) {
        "blog_post" -> "blog"
        "bible_post" -> "bible"
        "recipient" -> "fond"
        "fond_news" -> "fond_news"
        else -> if (workId != null) "media" else type
    },
    title = title,
    subtitle = author,
    description = description,
    imageUrl = thumbUrl,
    webUrl = webUrl,
    badge = null,
    date = null,
    type = fileKind ?: type,
    hasAudio = hasAudio,
    hasVideo = hasVideo,
    hasBook = hasBook,
    workId = workId,
    fileId = fileId,
    fileKind = fileKind,
    publicationTextPosition = articleTextPosition,
    foreignAgentNotice = foreignAgentNotice,
)
