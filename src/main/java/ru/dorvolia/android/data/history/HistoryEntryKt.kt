package ru.dorvolia.android.data.history

import java.net.URI

internal val HistoryEntry.historyId: String
    get() = if (kind == HistoryKind.BIBLE) BIBLE_HISTORY_ID else id.take(MAX_URL_LENGTH)

internal fun HistoryEntry.isHistoryContent(): Boolean =
    kind !in excludedHistoryKinds && id.isNotBlank() && title.isNotBlank() &&
        (kind != HistoryKind.ARTICLE || isHistoryPublication(url ?: id))

internal const val BIBLE_HISTORY_ID = "bible"

internal val excludedHistoryKinds = setOf(
    HistoryKind.SECTION,
    HistoryKind.LINK,
    HistoryKind.CAMPAIGN,
    HistoryKind.DONATION,
)

// Accepts only plain http(s) links to dorvolia.ru article/blog/bible pages or numeric fond blog posts.
internal fun isHistoryPublication(raw: String): Boolean = runCatching {
    require(raw.isNotBlank() && raw.length <= MAX_URL_LENGTH)
    val uri = URI("https://dorvolia.ru/").resolve(raw.trim()).normalize()
    val host = uri.host?.lowercase()
    require(uri.scheme?.lowercase() in setOf("https", "http") && uri.userInfo == null && uri.port == -1 && host in setOf("dorvolia.ru", "www.dorvolia.ru", "fond.dorvolia.ru"))
    val path = uri.path.trim('/').split('/').filter(String::isNotBlank)
    val segments = if (host == "fond.dorvolia.ru" && path.firstOrNull() != "fond") listOf("fond") + path else path
    host != "fond.dorvolia.ru" && segments.size == 2 && segments[0] in setOf("article", "blog", "bible") ||
        segments.size in 5..6 && segments.take(4) == listOf("fond", "blago", "blog", "post") && segments[4].toLongOrNull()?.let { it > 0 } == true
}.getOrDefault(false)

private const val MAX_URL_LENGTH = 2048
